/*
 * A match event read by Gson: minute, extra minute, team, id, a type string such as the constants
 * below, and a raw data map. Subclasses such as event_goal copy these fields and read their own
 * values from data.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.util.Map;

public class event {

    public final static String EVENT_TYPE_START = "start";
    public final static String EVENT_TYPE_END = "end";
    public final static String EVENT_TYPE_GOAL = "goal";
    public final static String EVENT_TYPE_SUB = "substitution";
    public final static String EVENT_TYPE_CARD = "card";
    public final static String EVENT_TYPE_PENALTYSHOOTOUT = "penalty-shootout";
    public final static String EVENT_TYPE_PENALTYSHOOTOUT_LABEL = "psinfo";

    @Expose
    public Integer minute;

    @Expose
    public Integer minute_extra;

    @Expose
    public Integer team_id;

    @Expose
    public Integer event_id;

    @Expose
    public String type;

    @Expose
    public Map<Object, Object> data;

}
