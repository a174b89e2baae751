package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * One page of the tutorial: its title and text. The page that selects bookmakers lists them.
 */
public class tutorialNode {
    @Expose
    public String title;
    @Expose
    public String text;
    @Expose
    public ArrayList<tutorialbookmaker> bookmakers;
}
