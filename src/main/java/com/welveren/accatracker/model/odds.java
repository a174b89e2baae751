/*
 * Maps one bookmaker price in a market. getDecimal renders the decimal price with two places, so
 * 2.5 becomes "2.50", using the default locale's decimal separator.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

public class odds {
	@Expose
	public Float odds_decimal;

	@Expose
	public String display_name;

	@Expose
	public String name;

	@Expose
	public String id;

	@Expose
	public String odds;

	@Expose
	public Integer team_b;

	@Expose
	public Integer team_a;

	@Expose
	public String market_code;

	@Expose
	public String bookmaker_name;

	@Expose
	public String bookmaker_id;

	@Expose
	public String betslip_url;

	@Expose
	public String status;

	public String market_name;

	public String getDecimal(){
		return String.format("%.2f",odds_decimal);
	}
}
