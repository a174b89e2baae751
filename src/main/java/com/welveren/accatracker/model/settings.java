/*
 * Maps the user's push-notification switches and preferred odds format. The response nests these
 * inside payload, so decapsulate returns that inner settings object instead of this wrapper.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

public class settings extends RestObject {

	@Expose
	public Boolean push_enabled;

	@Expose
	public Boolean push_kick_off;

	@Expose
	public Boolean push_half_time;

	@Expose
	public Boolean push_penalty_shootout;

	@Expose
	public Boolean push_full_time;

	@Expose
	public Boolean push_extra_time;

	@Expose
	public Boolean push_substitutes;

	@Expose
	public Boolean push_goal_assists;

	@Expose
	public Boolean push_goal_scorers;

	@Expose
	public Boolean push_red_cards;

	@Expose
	public Boolean push_yellow_cards;

	@Expose
	public Boolean push_goals;

	@Expose
	public String odds_format;

	@Expose
	private settings payload;

	@Override
	public Object decapsulate() {
		return payload;
	}
}
