/*
 * Maps one betting tip with its bookmaker, price, team names and link.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class tip {
	@Expose
	public String title;
	
	@Expose
	public String bookmaker_name;
	
	@Expose
	public Integer bookmaker;
	
	@Expose
	public String price;
	
	@Expose
	public ArrayList<String> teams;
	
	@Expose
	public String url;
	
	/**
	 * Copies field by field. The copy shares the same teams list, so changing that list through
	 * one tip changes it in both.
	 */
	public tip(tip t){
		title=t.title;
		bookmaker_name=t.bookmaker_name;
		bookmaker=t.bookmaker;
		price=t.price;
		teams=t.teams;
		url=t.url;
	}
}
