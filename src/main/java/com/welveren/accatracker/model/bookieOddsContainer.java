/*
 * Wraps the list of bookieOdds from a response. getCacheEntry exposes just that list, and
 * decapsulate returns the container itself.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class bookieOddsContainer extends RestObject {

    @Expose
    private ArrayList<bookieOdds> payload;

    public ArrayList<bookieOdds> getBookieOddsArray() {
        return payload;
    }

    @Override
    public Object getCacheEntry() {
        return payload;
    }

    @Override
    public Object decapsulate() {
        return this;
    }

}
