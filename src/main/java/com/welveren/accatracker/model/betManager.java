/*
 * Keeps one shared basket of bets, at most one per match, plus a basket name and id, and answers
 * lookups over it. addBet removes any earlier bet on the same match before appending, so
 * removeBetForMatch only ever needs to remove the first hit. The lookup methods scan the list in
 * order and return the first bet whose match id, and for some also the odds name and market code,
 * agree, or null. getBetSelection and getOddsList build new lists from the bets, while getBets
 * returns the list itself, so changes made through it change the basket.
 */
package com.welveren.accatracker.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class betManager {

    /**
     * Bets are in insertion order until orderBetsByDate sorts them, and hold at most one per match
     * id when filled through addBet.
     */
    private ArrayList<bet> mBets;
    private String mBasketName;
    private String mBasketID;
    /**
     * Plain record that getBetSelection fills from a bet's odds and match. As a non-static inner
     * class, it needs a betManager instance to be created.
     */
    public class selection {
        public Integer live;
        public String match;
        public String market_code;
        public String name;
    }

    private static betManager ourInstance = null;

    /**
     * Created lazily on the first call. The public constructor can still make separate instances,
     * and those don't share this basket.
     */
    public static betManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new betManager();
        }
        return ourInstance;
    }

    public String getBasketName() {
        return mBasketName;
    }

    public String getBasketID() {
        return mBasketID;
    }

    public void setBasketName(String name) {
        mBasketName = name;
    }

    public void setBasketID(String id) {
        mBasketID = id;
    }

    public betManager() {

        mBets = new ArrayList<>();

        mBasketName = "";
        mBasketID = "";

    }

    public ArrayList<bet> getBets() {
        return mBets;
    }

    /**
     * Returns 0 instead of throwing if the list is unset.
     */
    public int getBetCount() {
        if (mBets == null) return 0;
        return mBets.size();
    }

    public ArrayList<selection> getBetSelection() {

        ArrayList<selection> s = new ArrayList<>();
        for(int i=0; i< mBets.size(); i++) {

            bet b = mBets.get(i);
            selection sel = new selection();
            sel.name = b.odd.name;
            sel.match = b.match_id.toString();
            sel.market_code = b.odd.market_code;
            sel.live = b.live;
            s.add(sel);
        }

        return s;

    }

    /**
     * Sorts ascending by each bet's getTime() value. Collections.sort is stable, so bets with
     * equal times keep their order.
     */
    public void orderBetsByDate(){

        Collections.sort(mBets, new Comparator<bet>() {

            @Override
            public int compare(bet  bet1, bet  bet2) {
                return Long.compare(bet1.getTime(), bet2.getTime());
            }
        });


    }

    /**
     * Example: if a bet on match 7 already exists, it is removed and the new bet goes to the end
     * of the list. live is 1 only when the status is exactly "Playing".
     */
    public bet addBet(odds theOdds, match aMatch, String name) {

        // only one bet per match is kept
        removeBetForMatch(aMatch);

        bet aBet = new bet();
        aBet.match_id = aMatch.match_id;
        aBet.odd = theOdds;
        aBet.match_title = aMatch.title;
        aBet.match_date = aMatch.date_iso.toString();
        aBet.name = name;
        if(aMatch.status.equals("Playing"))
            aBet.live = 1;
        else aBet.live = 0;

        mBets.add(aBet);
        return aBet;

    }

    public void removeBetForMatch(match aMatch) {

        removeBetForMatch(aMatch.match_id);
    }

    public void removeBetForMatch(Integer aMatchID) {

        // Stops at the first hit, which is enough because addBet keeps a single bet per match.
        for(int i=0; i< mBets.size(); i++) {
            if(aMatchID.equals(mBets.get(i).match_id)) {
                mBets.remove(i);
                break;
            }
        }
    }

    public void removeBet(bet aBet) {

        mBets.remove(aBet);
    }

    public bet getBet(int index) {
        // An index past the end gives null, but a negative index still makes ArrayList.get throw.
        if(index >= mBets.size()) return null;
        return mBets.get(index);

    }

    /**
     * Also resets the basket name and id to empty.
     */
    public void removeAllBets(){
        mBasketName = "";
        mBasketID = "";
        mBets.clear();
    }

    public boolean matchHasBet(match m) {


        for(int i=0; i< mBets.size(); i++) {
            if(m.match_id.equals(mBets.get(i).match_id)) {
                return true;
            }
        }

        return false;
    }

    public bet betExists(odds theOdds, match m) {
        return betExists(theOdds, m.match_id);
    }

    /**
     * A bet matches only when the match id, odds name and market code all agree. Null odds or an
     * empty basket give null.
     */
    public bet betExists(odds theOdds, Integer match_id) {

        if(theOdds == null) return null;
        if(mBets.size() == 0) return null;
        for(int i=0; i< mBets.size(); i++) {
            bet b = mBets.get(i);
            if(b.match_id.equals(match_id)) {
                if(theOdds.name.equals(b.odd.name)) {
                    if(b.odd.market_code.equals(theOdds.market_code)) {
                        return b;
                    }
                }
            }
        }
        return null;

    }

    public bet betExistsForType(oddstype type, match m) {
        return betExistsForType(type, m.match_id);
    }

    /**
     * Matches by market alone. The code comes from the type's first odds, so a bet on any
     * selection in that market on the match counts.
     */
    public bet betExistsForType(oddstype type, Integer matchID) {

        if (mBets.size() == 0) return null;
        if(type.getOddsCount() == 0) return null;
        String code = type.getOdds(0).market_code;
        for(int i=0; i< mBets.size(); i++) {
            bet b = mBets.get(i);
            b.match_id.equals(matchID);
            b.odd.market_code.equals(code);
            if(b.match_id.equals(matchID)) {
                if(b.odd.market_code.equals(code)) {
                    return b;
                }
            }
        }
        return null;

    }



    public bet getBetWithOdds(odds theOdds, match m) {
            return getBetWithOdds(theOdds, m.match_id);
    }

    /**
     * Unlike betExists, this ignores the market code and matches on match id and odds name only.
     */
    public bet getBetWithOdds(odds theOdds, Integer matchID) {

        if(mBets.size() == 0) return null;
        for(int i=0; i< mBets.size(); i++) {
            bet b = mBets.get(i);
            if(b.match_id.equals(matchID)) {
                if(theOdds.name.equals(b.odd.name)) return b;
            }
        }
        return null;
    }

    public String getSelection() {
        return "";
    }

    /**
     * Lists the odds in bet order; these are the bets' own odds objects.
     */
    public ArrayList<odds> getOddsList() {

        ArrayList<odds> oddsList = new ArrayList<>();

        for(int i=0; i< mBets.size(); i++) {
            bet b = mBets.get(i);
            oddsList.add(b.odd);
        }

        return oddsList;
    }

}
