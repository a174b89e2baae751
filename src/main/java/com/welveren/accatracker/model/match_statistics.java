/*
 * Holds a match's per-team statistics as scores, each with its own display order. statCount counts
 * the statistics that are present, and getOrderedStats collects the same ones into a list sorted
 * by order. getNameFromOrder maps an order value back to a label. The sorted list is cached in
 * orderedStats until a forced rebuild.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class match_statistics {
	@Expose
	public boolean has_statistics;
	@Expose
	public score possession;
	@Expose
	public score throw_ins;
	@Expose
	public score shots_woodwork;
	@Expose
	public score shots_on_target;
	@Expose
	public score shots_off_target;
	@Expose
	public score shots_blocked;
	@Expose
	public score offsides;
	@Expose
	public score goal_kicks;
	@Expose
	public score free_kicks;
	@Expose
	public score fouls;
	@Expose
	public score dangerous_attacks;
	@Expose
	public score corners;
	@Expose
	public score attacks; 

	/**
	 * Cache filled by getOrderedStats. Because callers get this same list instance back, any
	 * change they make alters the cache.
	 */
	public ArrayList<score> orderedStats=new ArrayList<score>();

	public boolean hasStatistics(){
		return has_statistics;
	}
	
	/**
	 * Only possession is tested, for example so it can be drawn differently. A null possession
	 * always gives false.
	 */
	public boolean positionOfOrderedStatsIsPossession(int position){
		if((possession!=null)&&(possession.order==position)){
			return true;
		}
		return false;
	}
	
	/**
	 * Fields are checked in a fixed sequence and the first whose order matches wins. If corners
	 * and fouls both had order 3, the result would be "Fouls", because fouls is tested earlier. An
	 * order that matches no present statistic gives "Unknown".
	 */
	public String getNameFromOrder(int order){
		if(orderMatchesScore(possession, order)){
			return "Possession";
		}
		if(orderMatchesScore(throw_ins, order)){
			return "Throw Ins";
		}
		if(orderMatchesScore(shots_woodwork, order)){
			return "Shots Woodwork";
		}
		if(orderMatchesScore(shots_on_target, order)){
			return "Shots On Target";
		}
		if(orderMatchesScore(shots_off_target, order)){
			return "Shots Off Target";
		}
		if(orderMatchesScore(shots_blocked, order)){
			return "Shots Blocked";
		}
		if(orderMatchesScore(offsides, order)){
			return "Offsides";
		}
		if(orderMatchesScore(goal_kicks, order)){
			return "Goal Kicks";
		}
		if(orderMatchesScore(free_kicks, order)){
			return "Free Kicks";
		}
		if(orderMatchesScore(fouls, order)){
			return "Fouls";
		}
		if(orderMatchesScore(dangerous_attacks, order)){
			return "Dangerous Attacks";
		}
		if(orderMatchesScore(corners, order)){
			return "Corners";
		}
		if(orderMatchesScore(attacks, order)){
			return "Attacks";
		}
		return "Unknown";
	}
	
	private boolean orderMatchesScore(score theScore, int order){
		if((theScore!=null)&&(theScore.order==order)){
			return true;
		}
		return false;
	}
	
	/**
	 * Counts the non-null statistics, from 0 to 13. The same fields feed getOrderedStats, so the
	 * two stay consistent.
	 */
	public int statCount(){
		int count=0;
		if(possession!=null){
			count++;
		}
		if(throw_ins!=null){
			count++;
		}
		if(shots_woodwork!=null){
			count++;
		}
		if(shots_on_target!=null){
			count++;
		}
		if(shots_off_target!=null){
			count++;
		}
		if(shots_blocked!=null){
			count++;
		}
		if(offsides!=null){
			count++;
		}
		if(goal_kicks!=null){
			count++;
		}
		if(free_kicks!=null){
			count++;
		}
		if(fouls!=null){
			count++;
		}
		if(dangerous_attacks!=null){
			count++;
		}
		if(corners!=null){
			count++;
		}
		if(attacks!=null){
			count++;
		}
		return count;
	}
	
	/**
	 * Without force, any non-empty cache is returned as is, so later field changes go unseen. When
	 * no statistic is present the list stays empty, and each call then rebuilds it.
	 */
	public ArrayList<score> getOrderedStats(boolean force){
		if(force){
			orderedStats.clear();
		}
		
		if(orderedStats.size()>0){
			return orderedStats;
		}
		if(possession!=null){
			orderedStats.add(possession);
		}
		if(throw_ins!=null){
			orderedStats.add(throw_ins);
		}
		if(shots_woodwork!=null){
			orderedStats.add(shots_woodwork);
		}
		if(shots_on_target!=null){
			orderedStats.add(shots_on_target);
		}
		if(shots_off_target!=null){
			orderedStats.add(shots_off_target);
		}
		if(shots_blocked!=null){
			orderedStats.add(shots_blocked);
		}
		if(offsides!=null){
			orderedStats.add(offsides);
		}
		if(goal_kicks!=null){
			orderedStats.add(goal_kicks);
		}
		if(free_kicks!=null){
			orderedStats.add(free_kicks);
		}
		if(fouls!=null){
			orderedStats.add(fouls);
		}
		if(dangerous_attacks!=null){
			orderedStats.add(dangerous_attacks);
		}
		if(corners!=null){
			orderedStats.add(corners);
		}
		if(attacks!=null){
			orderedStats.add(attacks);
		}
		
		// Sorts ascending by order, so possession with order 2 and corners with order 1 give
		// [corners, possession]. Each included score needs a non-null order for compareTo.
		Collections.sort(orderedStats, new Comparator<score>() {
			@Override
			public int compare(score object1, score object2) {
				return object1.order.compareTo(object2.order);
			}
		});
				
		return orderedStats;
	}
}
