/*
 * Holds a list of accas from the API. decapsulate returns the container itself, while
 * getAccasArray and getCacheEntry return the list.
 */
package com.welveren.accatracker.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class accasContainer extends RestObject {
    @Expose
    private ArrayList<acca> payload;

    public accasContainer() {
    }

    public Object decapsulate() {
        return this;
    }

    public ArrayList<acca> getAccasArray() {
        return payload;
    }

    public Object getCacheEntry() {
        return payload;
    }

    public void loadCacheEntry(String s)
    {
        Gson gson = new Gson();

        // A TypeToken keeps the ArrayList<acca> element type for Gson, and the parsed list
        // replaces payload.
        Type type = new TypeToken<ArrayList<acca>>(){}.getType();
        payload = gson.fromJson(s, type);
    }
}
