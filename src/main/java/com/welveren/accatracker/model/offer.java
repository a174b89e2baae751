/*
 * Maps one bookmaker offer. The JSON keys "match" and "bookmaker" become matchID and bookmakerID.
 * The copy constructor lets offerContainer relabel the type without altering the shared original.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class offer {
	@Expose
	@SerializedName("match")
	public Integer matchID;

	@Expose
	@SerializedName("bookmaker")
	public Integer bookmakerID;

	@Expose
	@SerializedName("bookmaker_name")
	public String bookmaker_name;

	@Expose
	public String title;

	@Expose
	public String description;

	@Expose
	public String url;

	@Expose
	public String odds;

	@Expose
	public String odds_decimal;

	@Expose
	public String type;
	
	/**
	 * Copies each field by reference. All the fields are immutable Integer or String values, so
	 * the copy can be changed independently.
	 */
	public offer(offer o){
		bookmakerID=o.bookmakerID;
		bookmaker_name=o.bookmaker_name;
		matchID=o.matchID;
		title=o.title;
		description=o.description;
		url=o.url;
		odds=o.odds;
		odds_decimal=o.odds_decimal;
		type=o.type;
	}
}
