/*
 * Carries a match's live state as Gson maps it: the current period and minute, venue details,
 * attendance and a score for each phase.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

public class match_info {
	@Expose
	public String period;
	@Expose
	public Integer minute;
	@Expose
	public Integer minute_extra;
	@Expose
	public Integer venue_id;
	@Expose
	public String venue_image_url;
	@Expose
	public Integer attendance;
	@Expose
	public score full_time;
	@Expose
	public score half_time;
	@Expose
	public score extra_time;
	@Expose
	public score penalty_shootout;
}
