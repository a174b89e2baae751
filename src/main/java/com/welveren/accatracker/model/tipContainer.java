/*
 * Holds a list of tips from a response or from cached JSON, with a count, indexed access and the
 * raw list. decapsulate returns the container itself, so callers use these accessors.
 */
package com.welveren.accatracker.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class tipContainer extends RestObject{
	@Expose
	private ArrayList<tip> payload;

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
		Type listType = new TypeToken<ArrayList<tip>>(){}.getType();
		payload=gson.fromJson(cacheEntry, listType);
	}

	public int getTipCount(){
		if(payload==null){
			return 0;
		}
		return payload.size();
	}

	public tip getTip(int i){
		// An index at or beyond the size, or a missing payload, gives null rather than throwing.
		if((payload!=null)&&(i<payload.size())){
			return payload.get(i);
		}
		return null;
	}

	/**
	 * Returns the stored list itself, which may be null before anything is loaded.
	 */
	public ArrayList<tip> getTipList(){
		return payload;
	}
}
