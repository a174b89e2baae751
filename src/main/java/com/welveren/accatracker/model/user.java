package com.welveren.accatracker.model;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

/**
 * The signed-in user, kept in the default preferences. The server answers a login with a
 * wrapper whose payload is the user; decapsulate returns that inner user.
 */
public class user extends RestObject {

    private static final String PREFS_USER = "USER_ME";

    @Expose
    public String username;
    @Expose
    public String email;
    @Expose
    public String password;
    @Expose
    public String reset_code;
    @Expose
    public Integer role;

    @Expose
    private user payload;

    public static user loadMe(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFS_USER, null);
        return json == null ? null : new Gson().fromJson(json, user.class);
    }

    public void save(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFS_USER, new Gson().toJson(this)).commit();
    }

    public void deleteMe(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREFS_USER).commit();
    }

    @Override
    public Object decapsulate() {
        return payload;
    }
}
