/*
 * Holds a list of matches read from a response or rebuilt from cached JSON, and offers a count,
 * indexed access and a filtered copy holding only matches in play.
 */
package com.welveren.accatracker.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class matchesContainer extends RestObject{
	@Expose
	private ArrayList<match> payload;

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
		Type listType = new TypeToken<ArrayList<match>>(){}.getType();
		payload=gson.fromJson(cacheEntry, listType);
	}

	public int getMatchCount(){
		if(payload==null){
			return 0;
		}
		return payload.size();
	}

	public match getMatch(int i){
		// An index at or beyond the size, or a missing payload, gives null rather than throwing.
		if((payload!=null)&&(i<payload.size())){
			return payload.get(i);
		}
		return null;
	}

	/**
	 * Reuses the given container when there is one, but always replaces its payload with a new
	 * list. The matches in that list are the same objects held here, not copies.
	 */
	public matchesContainer createLiveMatchesContainer(matchesContainer lmc){
		if(lmc==null){
			lmc=new matchesContainer();
		}
		lmc.payload=new ArrayList<match>();

		//Loop through the matches
		if(payload!=null){
			for(int i=0;i<payload.size();i++){
				match m=payload.get(i);
				if(m!=null){
					//Only add matches that are playing
					if(m.status.equals(match.MATCH_STATUS_PLAYING)){
						lmc.payload.add(m);
					}
				}
			}
		}

		return lmc;
	}

}
