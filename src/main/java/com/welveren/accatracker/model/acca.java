/*
 * Models an accumulator as it is sent to and returned from the API. A response nests the acca in
 * payload, which both decapsulate and getCacheEntry return. bets holds the detailed selections
 * from the server, and betsIn holds plain bet entries from which getAccaHashMap builds the request
 * map. createBetsInFromAccaDetail rebuilds betsIn from bets, and removeMatch drops a match from
 * both lists.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;

public class acca extends RestObject
{
    @Expose
    public String id;
    @Expose
    public String name;
    @Expose
    public String bookmaker_id;
    @Expose
    public String bookmaker_name;
    @Expose
    public String push_token;
    @Expose
    public boolean no_bookmaker;
    @Expose
    public String stake_value;
    @Expose
    public String currency_value;
    @Expose
    public String status;
    @Expose
    public ArrayList<acca_detail> bets;
    @Expose
    public ArrayList<bet> betsIn;         //for use with creating a new acca.

    @Expose
    private acca payload;

    public static final String ACCA_STATUS_LOSING = "losing";
    public static final String ACCA_STATUS_WINNING = "winning";
    public static final String ACCA_STATUS_TBC = "tbc";
    public static final String ACCA_STATUS_LOST = "lose";
    public static final String ACCA_STATUS_WON = "won";

    public int getBetsInCount()
    {
        return (betsIn == null) ? (0) : (betsIn.size());
    }

    /**
     * Removes at most one entry per list, the first whose match id equals matchID. An id present
     * in both lists is removed from both, and an unknown id changes nothing.
     */
    public void removeMatch(Integer matchID)
    {
        if (bets!=null) {
            for (int i = 0; i < bets.size(); i++) {
                acca_detail ad = bets.get(i);
                if (ad.match.match_id.equals(matchID)) {
                    bets.remove(i);
                    break;
                }
            }
        }
        if (betsIn!=null) {
            for (int i = 0; i < betsIn.size(); i++) {
                bet b = betsIn.get(i);
                if (b.match_id.equals(matchID))
                {
                    betsIn.remove(i);
                    return;
                }
            }
        }
    }

    public void createBetsInFromAccaDetail()
    {
        // betsIn is always replaced, so a null or empty bets yields an empty betsIn.
        betsIn = new ArrayList<bet>();
        if ((bets!=null)&&(bets.size()!=0)) {
            for (int i = 0; i < bets.size(); i++) {
                acca_detail ad = bets.get(i);
                bet b = new bet();
                b.odd = ad.odds_selection;
                b.match_id = ad.match.match_id;
                b.match_title = ad.match.title;
                b.match_date = ad.match.date_iso.toString();
                // Only the exact status "Playing" marks the bet as live; every other status counts
                // as prematch.
                if (ad.match.status.equals("Playing")) {
                    b.live = 1;
                } else {
                    b.live = 0;
                }
                betsIn.add(b);
            }
        }
    }


    public Object decapsulate()
    {
        return payload;
    }

    @Override
    public Object getCacheEntry()
    {
        return payload;
    }

    public HashMap<String, Object> getAccaHashMap()
    {
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("name", name);
        hm.put("push_token", push_token);
        hm.put("stake_value", stake_value);
        hm.put("currency_value", currency_value);
        hm.put("bookmaker_id", bookmaker_id);
        hm.put("bookmaker_name", bookmaker_name);
        hm.put("status", status);
        ArrayList<HashMap<String, Object>> betArray = new ArrayList<HashMap<String, Object>>();
        // A null betsIn is replaced in the field itself, so the map always carries a "bets" list,
        // empty when there are no bets.
        if (betsIn == null) {
            betsIn = new ArrayList<bet>();
        }

        // Each bet becomes a map of its match id and title plus three values from its odds: the
        // odds id, the market code and, as market_choice, the odds name.
        for (int i = 0; i < betsIn.size(); i++) {
            bet b = betsIn.get(i);
            HashMap<String, Object> hmb = new HashMap<>();
            hmb.put("match_id", b.match_id);
            hmb.put("odds_id", b.odd.id);
            hmb.put("match_title", b.match_title);
            hmb.put("market_code", b.odd.market_code);
            hmb.put("market_choice", b.odd.name);
            betArray.add(hmb);
        }

        hm.put("bets", betArray);
        return hm;
    }
}
