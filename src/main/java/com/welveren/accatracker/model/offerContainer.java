/*
 * Holds a list of bookmaker offers, from a response or from cached JSON, and splits them by
 * audience according to each offer's type. An offer of type "both" appears in both splits, each
 * time as a copy with a different label.
 */
package com.welveren.accatracker.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class offerContainer extends RestObject {
	public final static String OFFER_NEW="new";
	public final static String OFFER_BOTH="both";
	
	@Expose
	private ArrayList<offer> payload;

	@Override
	public Object decapsulate() {
		return this;
	}

	@Override
	public Object getCacheEntry(){
		return payload;
	}

	public void loadCacheEntry(String cacheEntry){
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<offer>>(){}.getType();
		payload=gson.fromJson(cacheEntry, listType);
	}

	public int getOfferCount(){
		if(payload==null){
			return 0;
		}
		return payload.size();
	}

	public offer getOffer(int i){
		if((payload!=null)&&(i<payload.size())){
			return payload.get(i);
		}
		return null;
	}

	public ArrayList<offer> getOfferList(){
		return payload;
	}
	
	/**
	 * Keeps "new" offers as they are and adds a copy of each "both" offer relabelled "both_new".
	 * For types [new, both, existing] the result is [new, both_new]. The payload must be loaded,
	 * and every offer needs a non-null type.
	 */
	public ArrayList<offer> getOffersForNewCustomers(){
		ArrayList<offer> offerList=new ArrayList<offer>();
		for(int i=0;i<payload.size();i++){
			offer o=payload.get(i);
			if(o.type.equals(OFFER_NEW)){
				offerList.add(o);
			}else if(o.type.equals(OFFER_BOTH)){
				offer newO=new offer(o);
				newO.type="both_new";
				offerList.add(newO);
			}
		}
		return offerList;
	}
	
	/**
	 * Keeps every offer whose type is neither "new" nor "both", and adds a copy of each "both"
	 * offer relabelled "both_existing". For [new, both, existing] the result is [both_existing,
	 * existing]. The copies keep the stored offers at "both", so both lists can be rebuilt
	 * repeatedly.
	 */
	public ArrayList<offer> getOffersForExistingCustomers(){
		ArrayList<offer> offerList=new ArrayList<offer>();
		for(int i=0;i<payload.size();i++){
			offer o=payload.get(i);
			if(!o.type.equals(OFFER_NEW)&&!o.type.equals(OFFER_BOTH)){
				offerList.add(o);
			}else if(o.type.equals(OFFER_BOTH)){
				offer newO=new offer(o);
				newO.type="both_existing";
				offerList.add(newO);
			}
		}
		return offerList;
	}
}
