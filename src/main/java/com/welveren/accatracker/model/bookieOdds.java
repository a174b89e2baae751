/*
 * One bookmaker's odds as read by Gson: the bookmaker, its odds list and a decimal total.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class bookieOdds {

    @Expose
    public bookmaker bookmaker;

    @Expose
    public ArrayList<odds> odds;

    @Expose
    public Float decimal_total;


}
