/*
 * Holds a pair of per-team values and an order used to sort and label statistics.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

public class score {
	@Expose
	public Integer team_a;
	
	@Expose
	public Integer team_b;
	
	@Expose
	public Integer order;
}
