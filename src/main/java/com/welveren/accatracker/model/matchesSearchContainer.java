/*
 * Maps a search response in which payload holds results, and each result wraps a match under
 * _source. decapsulate returns that results object.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class matchesSearchContainer extends RestObject{
	@Expose
	private matchesSearchResults payload;
	
	public class matchesSearchResults{
		@Expose
		public ArrayList<matchSearchResult> results;
	}
	
	public class matchSearchResult{
		@Expose
		public match _source;
	}

	@Override
	public Object decapsulate() {
		return payload;
	}
}
