/*
 * Holds one match as mapped by Gson and turns its raw event list into typed event objects.
 * decapsulate returns the nested payload match after calling objectifyEvents on it, and
 * loadCacheEntry rebuilds that payload from cached JSON. The remaining methods read the status,
 * statistics, odds flag and event list to give counts, filtered event lists, a formatted date and
 * a newest-first event order.
 */
package com.welveren.accatracker.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Doubles as a response wrapper, with the match itself in payload, and as the match data, in the
 * other fields.
 */
public class match extends RestObject{
	public final static String MATCH_STATUS_CANCELLED="Cancelled";
	public final static String MATCH_STATUS_FIXTURE="Fixture";
	public final static String MATCH_STATUS_PLAYED="Played";
	public final static String MATCH_STATUS_POSTPONED="Postponed";
	public final static String MATCH_STATUS_SUSPENDED="Suspended";
	public final static String MATCH_STATUS_PLAYING="Playing";

	public final static String MATCH_PERIOD_ATEXTRATIME="AET";
	public final static String MATCH_PERIOD_EXTRATIME="ET";
	public final static String MATCH_PERIOD_FIRSTHALF="1H";
	public final static String MATCH_PERIOD_SECONDHALF="2H";
	public final static String MATCH_PERIOD_FULLTIME="FT";
	public final static String MATCH_PERIOD_HALFTIME="HT";
	public final static String MATCH_PERIOD_PENALTYSHOOTOUT="PS";

	@Expose
	public Integer match_id;

	@Expose
	public Date date_iso;

	@Expose
	public String time_london;

	@Expose
	public String status;

	@Expose
	public String title;

	@Expose
	public match_info match_info;

	@Expose
	public Boolean has_odds;

	@Expose
	public match_statistics match_statistics;

	@Expose
	@SerializedName("events")
	public ArrayList<event> match_events;

	@Expose
	public team team_a;

	@Expose
	public team team_b;

	@Expose
	@SerializedName("_grouping")
	public grouping matchGrouping;

	/**
	 * Set when this instance wraps a response or a cache entry. decapsulate and getCacheEntry hand
	 * it out, so callers use the inner match rather than this wrapper.
	 */
	@Expose
	public match payload;

	@Override
	public Object decapsulate() {
		match theMatch=payload;
		//Store the events as the type they usually are
		theMatch.objectifyEvents();
		return theMatch;
	}

	@Override
	public Object getCacheEntry(){
		return payload;
	}

	public void loadCacheEntry(String cacheEntry){
		// Cached dates are parsed with this exact pattern, such as "Mar 4, 2015 19:45:00". A date
		// written in any other shape fails to parse.
		Gson gson = new GsonBuilder().setDateFormat("MMM d, yyyy HH:mm:ss").create();
		payload=new match();
		payload=gson.fromJson(cacheEntry, payload.getClass());
	}

	/**
	 * Rebuilds match_events in place. Each event of type card, goal, penalty-shootout or
	 * substitution is converted, and events of any other type are left out of the new list.
	 */
	void objectifyEvents(){
		if(match_events!=null){
			ArrayList<event> objectedList=new ArrayList<event>();
			for(int i=0;i<match_events.size();i++){
				event e=match_events.get(i);
				if(e.type.equals("card")){
					objectedList.add(event_card.objectifyFromEvent(e));
				}
				if(e.type.equals("goal")){
					objectedList.add(event_goal.objectifyFromEvent(e));
				}
				if(e.type.equals("penalty-shootout")){
					objectedList.add(event_penaltyshootout.objectifyFromEvent(e));
				}
				if(e.type.equals("substitution")){
					objectedList.add(event_substitution.objectifyFromEvent(e));
				}
			}
			match_events=objectedList;
		}

	}

	/**
	 * Statistics count only for Played or Playing matches that report statistics. In every other
	 * case the result is 0.
	 */
	public int getUsableStatCount(){
		if((status.equals(MATCH_STATUS_PLAYED))||(status.equals(MATCH_STATUS_PLAYING))){
			if((match_statistics!=null)&&(match_statistics.hasStatistics())){
				return match_statistics.statCount();
			}
		}
		return 0;
	}

	public int getUsableEventCount(){
		if(match_events==null){
			return 0;
		}
		return match_events.size();
	}

	public String getNiceDate(){
		// Formats with the default locale, so a kick-off time renders like "Saturday 4 March 2015
		// - 7:45PM".
		SimpleDateFormat formatter = new SimpleDateFormat("EEEE d MMMM y - h:mma");
		return formatter.format(date_iso);
	}

	/**
	 * Odds count only when the feed says the match has odds and its status is not Played,
	 * Postponed, Suspended or Cancelled. A Fixture or Playing match with has_odds true returns
	 * true.
	 */
	public boolean hasOdds(){
		if(!has_odds){
			return false;
		}
		if(status.equals(MATCH_STATUS_PLAYED)||status.equals(MATCH_STATUS_POSTPONED)||status.equals(MATCH_STATUS_SUSPENDED)||status.equals(MATCH_STATUS_CANCELLED)){
			return false;
		}
		return true;
	}

	//Events convenience functions
	public ArrayList<event_substitution> getListOfSubEvents(){
		ArrayList<event_substitution> subEvents=new ArrayList<event_substitution>();
		if(match_events!=null){
			for(int i=0;i<match_events.size();i++){
				event e=match_events.get(i);
				if(e.type.equals("substitution")){
					subEvents.add((event_substitution)event_substitution.objectifyFromEvent(e));
				}
			}
		}
		return subEvents;
	}

	public ArrayList<event_card> getListOfCardEvents(){
		ArrayList<event_card> cardEvents=new ArrayList<event_card>();
		if(match_events!=null){
			for(int i=0;i<match_events.size();i++){
				event e=match_events.get(i);
				if(e.type.equals("card")){
					cardEvents.add((event_card)event_card.objectifyFromEvent(e));
				}
			}
		}
		return cardEvents;
	}

	public ArrayList<event_goal> getListOfGoalEvents(){
		ArrayList<event_goal> goalEvents=new ArrayList<event_goal>();
		if(match_events!=null){
			for(int i=0;i<match_events.size();i++){
				event e=match_events.get(i);
				if(e.type.equals("goal")){
					goalEvents.add((event_goal)event_goal.objectifyFromEvent(e));
				}
			}
		}
		return goalEvents;
	}

	public ArrayList<event_penaltyshootout> getListOfPenaltyEvents(){
		ArrayList<event_penaltyshootout> penaltyEvents=new ArrayList<event_penaltyshootout>();
		if(match_events!=null){
			for(int i=0;i<match_events.size();i++){
				event e=match_events.get(i);
				if(e.type.equals("penalty-shootout")){
					penaltyEvents.add((event_penaltyshootout)event_penaltyshootout.objectifyFromEvent(e));
				}
			}
		}
		return penaltyEvents;
	}

	/**
	 * Appends to any existing events rather than replacing them, so calling this twice duplicates
	 * entries. Every element must be an event, or the cast throws ClassCastException.
	 */
	public void createEventsListFromEvents(ArrayList<Object> events){
		if(match_events==null){
			match_events=new ArrayList<event>();
		}
		for(int i=0;i<events.size();i++){
			match_events.add((event)events.get(i));
		}
	}

	public void addEventToEventsList(event e){
		if(match_events==null){
			match_events=new ArrayList<event>();
		}
		match_events.add(e);
	}

	/**
	 * Sorts newest first, because the result is e2 minus e1: minutes 10, 45 and 30 come out as 45,
	 * 30, 10. When the minutes tie on a positive minute and both minute_extra values are set, the
	 * larger extra comes first.
	 */
	public void orderEvents(){
		if(match_events!=null){
			Collections.sort(match_events, new Comparator<event>() {
				@Override
				public int compare(event e1, event e2) {
					//Does e2 minus e1
					if((e1.minute.intValue()>0)&&(e2.minute==e1.minute)&&(e1.minute_extra!=null&&e2.minute_extra!=null)){
						return e2.minute_extra-e1.minute_extra;
					}
					return e2.minute-e1.minute;
				}
			});
		}
	}

	
}
