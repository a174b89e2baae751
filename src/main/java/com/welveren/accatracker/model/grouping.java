/*
 * Pairs an area and a competition, each read by Gson as a groupingtype.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

public class grouping {

    @Expose
    public groupingtype area;

    @Expose
    public groupingtype competition;

}
