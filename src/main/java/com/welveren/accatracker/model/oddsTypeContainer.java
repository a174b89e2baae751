/*
 * Holds a list of odds groups from a response or from cached JSON, and searches them by market
 * code, and by selection name where one is given. Each search scans groups in list order and their
 * odds in order, so the first match wins, and it returns null when nothing matches.
 */
package com.welveren.accatracker.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class oddsTypeContainer extends RestObject{
	@Expose
	private ArrayList<oddstype> payload;

	@Override
	public Object getCacheEntry(){
		return payload;
	}

	@Override
	public Object decapsulate() {
		return this;
	}

	public void loadCacheEntry(String cacheEntry){
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<oddstype>>(){}.getType();
		payload=gson.fromJson(cacheEntry, listType);
	}

	public int getOddsTypeCount(){
		if(payload==null){
			return 0;
		}
		return payload.size();
	}

	public oddstype getOddsType(int i){
		if((payload!=null)&&(i<payload.size())){
			return payload.get(i);
		}
		return null;		
	}

	public ArrayList<oddstype> getOddsTypeList(){
		return payload;
	}
	
	/**
	 * Odds with a null market_code or name are skipped and never match. Both arguments are
	 * compared by equals, so the lookup is case-sensitive.
	 */
	public odds findOddsForMarketCodeAndName(String marketCode,String name){
		for(int i=0;i<getOddsTypeCount();i++){
			oddstype ot=getOddsType(i);
			for(int j=0;j<ot.getOddsCount();j++){
				odds theOdds=ot.getOdds(j);
				if((theOdds.market_code!=null)&&(theOdds.name!=null)){
					if((theOdds.market_code.equals(marketCode))&&(theOdds.name.equals(name))){
						return theOdds;
					}
				}
			}
		}
		return null;
	}

	
	/**
	 * Returns the whole group that holds the first matching odds. An odds entry still needs a
	 * non-null name to count, even though only the code is compared.
	 */
	public oddstype findOddsTypeForMarketCode(String marketCode){
		for(int i=0;i<getOddsTypeCount();i++){
			oddstype ot=getOddsType(i);
			for(int j=0;j<ot.getOddsCount();j++){
				odds theOdds=ot.getOdds(j);
				if((theOdds.market_code!=null)&&(theOdds.name!=null)){
					if(theOdds.market_code.equals(marketCode)){
						return ot;
					}
				}
			}
		}
		return null;
	}
}
