/*
 * Maps a team's id, name and image URL as Gson reads them.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

public class team {
	@Expose
	public Integer id;

	@Expose
	public String name;

	@Expose
	public String image_url;
}
