/*
 * Holds a bookmaker's id and name as read by Gson, plus a fixed id and name pair kept as strings.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

public class bookmaker {

    @Expose
    public String bookmaker_id;

    @Expose
    public String bookmaker_name;

    public final static String OTHER_BOOKMAKER_NAME = "Others";
    public final static String OTHER_BOOKMAKER_ID = "12";
}
