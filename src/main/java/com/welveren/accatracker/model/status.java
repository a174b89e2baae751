package com.welveren.accatracker.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

/**
 * The app's status on the server: the version available, with the title, message and download
 * link of its update dialog. decapsulate returns the nested payload.
 */
public class status extends RestObject {

    @Expose
    private status payload;

    @Expose
    private String v;
    @Expose
    private String title;
    @Expose
    private String msg;
    @Expose
    private String download;

    public String getV() {
        return v;
    }

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }

    public String getDownload() {
        return download;
    }

    @Override
    public Object decapsulate() {
        return payload;
    }

    @Override
    public Object getCacheEntry() {
        return payload;
    }

    public void loadCacheEntry(String data) {
        payload = new Gson().fromJson(data, status.class);
    }
}
