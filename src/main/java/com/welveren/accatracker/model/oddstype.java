/*
 * Represents an odds group, named by the "_id" field and placed by order, that holds its odds
 * list. It also acts as a response wrapper through payload, which carries a list of such groups.
 * getOddsCount guards against a missing list, but getOdds reads it directly.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class oddstype extends RestObject {
	public final static String MARKET_CODE_MATCH_RESULT="mr";
	public final static String MARKET_CODE_MATCH_RESULT_BTTS="mr-btts";
	public final static String MARKET_CODE_MATCH_RESULT_HANDICAP="mr-h";
	public final static String MARKET_CODE_TOTAL_GOALS_OVER_UNDER="tg-ou";
	public final static String MARKET_CODE_BTTS="btts";
	public final static String MARKET_CODE_CORRECT_SCORE="cs";

	public final static String ODDS_BTTS_YES="Yes";
	public final static String ODDS_BTTS_NO="No";

	public final static String ODDS_MATCH_RESULT_HOME="Home";
	public final static String ODDS_MATCH_RESULT_DRAW="Draw";
	public final static String ODDS_MATCH_RESULT_AWAY="Away";

	@Expose
	@SerializedName("_id")
	public String name;

	@Expose
	public Integer order;

	/**
	 * Private, so callers reach entries only through getOddsCount and getOdds.
	 */
	@Expose
	private ArrayList<odds> odds;
	
	@Expose
	private ArrayList<oddstype> payload;

	public ArrayList<oddstype> getPayload() {
		return payload;
	}

	@Override
	public Object getCacheEntry() {
		return payload;
	}

	/**
	 * The index must be below getOddsCount(). An index outside that range, or a null list, throws.
	 */
	public odds getOdds(int i){
		return odds.get(i);
	}
	
	public int getOddsCount(){
		if(odds==null){
			return 0;
		}
		return odds.size();
	}
	
	public void setPayload(ArrayList<oddstype> payload) {
		this.payload = payload;
	}

	@Override
	public Object decapsulate() {
		return this;
	}
}
