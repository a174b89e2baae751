/*
 * Holds a tutorial description read from JSON through Gson: version, name, page count, a
 * bookmaker-selection flag and position, and a list of pages. The outer object acts as a wrapper.
 * decapsulate and getCacheEntry both hand back the nested payload, and loadCacheEntry rebuilds
 * that payload from a cached JSON string. On that path the wrapper's own fields stay unset.
 */
package com.welveren.accatracker.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class tutorialContainer extends RestObject {

    @Expose
    public tutorialContainer payload;

    @Expose
    public Integer version;
    @Expose
    public String name;
    @Expose
    public Integer pages_count;
    @Expose
    public Boolean has_select_bookmakers;
    @Expose
    public Integer bookmaker_select_position;
    @Expose
    public ArrayList<tutorialNode> pages;

    public tutorialContainer getPayload() {
        return payload;
    }

    public void setPayload(tutorialContainer payload) {
        this.payload = payload;
    }
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public Integer getPages_count(){
        return pages_count;
    }

    public void setPages_count(Integer count){
        this.pages_count = count;
    }

    public Boolean getHas_select_bookmakers(){
        return has_select_bookmakers;
    }

    public void setHas_select_bookmakers(Boolean has_select_bookmakers){
        this.has_select_bookmakers = has_select_bookmakers;
    }

    public Integer getBookmaker_select_position(){
        return bookmaker_select_position;
    }

    public void setBookmaker_select_position(Integer position){
        this.bookmaker_select_position = position;
    }

    public ArrayList<tutorialNode> getPages(){
        return pages;
    }

    public void setPages(ArrayList<tutorialNode> pages){
        this.pages = pages;
    }

    /**
     * Returns the inner payload, which is null until setPayload or loadCacheEntry assigns it.
     */
    @Override
    public Object decapsulate() {
        return payload;
    }

    @Override
    public Object getCacheEntry() {
        return payload;
    }

    public void loadCacheEntry(String data) {
        Gson gson = new Gson();
        payload = new tutorialContainer();
        // The instance made above only supplies its class to Gson, and the parsed object then
        // replaces it. A plain Gson instance fills every matching field, not only the @Expose
        // ones.
        payload = gson.fromJson(data, payload.getClass());
    }


}
