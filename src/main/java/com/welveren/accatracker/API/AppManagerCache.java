/*
 * Keeps responses of API calls in memory, keyed by call name plus an optional parameter, with a
 * save time for each key. It also persists them as JSON in the app's default SharedPreferences.
 * load rebuilds items from preference entries prefixed "theCache" and the time map from
 * "theTimeCache", then purges and saves. cacheCall stores a response with the current time,
 * cacheTimedOut compares its age in seconds with a per-call policy, and retrieveCall returns it
 * cast to the model type for that call. purgeCache keeps the three shared maps in step, and save
 * writes them from a background thread.
 */
package com.welveren.accatracker.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.google.gson.Gson;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.calendar;
import com.welveren.accatracker.model.match;
import com.welveren.accatracker.model.matchesContainer;
import com.welveren.accatracker.model.oddsTypeContainer;
import com.welveren.accatracker.model.offerContainer;
import com.welveren.accatracker.model.status;
import com.welveren.accatracker.model.tipContainer;
import com.welveren.accatracker.model.tutorialContainer;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class AppManagerCache {

    /**
     * Cache lifetimes in seconds, compared in cacheTimedOut against whole seconds elapsed since
     * the save.
     */
    static public final double CACHETIME_30SECS = 30;
    static public final double CACHETIME_FREQUENT = 60 * 1; //60 secs, to keep new
    static public final double CACHETIME_MODERATE = 60 * 5; //5 mins
    static public final double CACHETIME_LONG = 60 * 30; //30 mins
    static public final double CACHETIME_HOUR = 60 * 60; //60 mins * 60 secs
    static public final double CACHETIME_3HOUR = (double)60 * (double)60 * (double)3; //3 hours
    static public final double CACHETIME_6HOUR = (double)60 * (double)60 * (double)6; //6 hours
    static public final double CACHETIME_12HOUR = (double)60 * (double)60 * (double)12; //12 hours
    static public final double CACHETIME_DAY =  60 * 60 * 24; //60 mins * 60 secs * 24 hrs
    /**
     * Because ages are truncated to whole seconds, a policy of 0 still counts as fresh during the
     * first second; 0.75 behaves the same way.
     */
    static public final double CACHETIME_INSTANT = 0;
    static public final double CACHETIME_NEARLYINSTANT = 0.75;

    /**
     * Creates the single instance on the first call, using that call's context, and loads it from
     * preferences; later calls return it and ignore their context.
     */
    static public AppManagerCache getInstance(Context context) {
        if (ourInstance == null)
            ourInstance = new AppManagerCache(context);

        return ourInstance;
    }

    private static AppManagerCache ourInstance = null;

    /**
     * Maps a cache key (call name plus parameter text) to its cacheItem.
     */
    private Map<Object, Object> cache;
    /**
     * Maps the same keys to the save time in epoch milliseconds, held as a decimal string, which
     * purgeCache and timeSinceCacheSaved cast back to String and parse.
     */
    private Map<Object, Object> cacheTime;
    /**
     * Maps a bare call name (no parameter) to a lifetime in seconds, held as a Double.
     */
    private Map<Object, Object> cacheTimePolicy;
    private Context context = null;

    private AppManagerCache(Context c) {
        context = c;
        load();
    }

    protected void load() {

        // Resets all maps first; cacheTime must be non-null here because its class is passed to
        // Gson below.
        clearAllCaches();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String key;
        String ro;

        // we need to get a list of the caches, and then get all the individual ones from prefs as their own unique entries

        Map<String, ?> keys = prefs.getAll();

        // A stored key is "theCache" plus the cache key, so "theCacheeLoadMatch42" gives
        // "eLoadMatch42". The value is cast to String, so each such entry is expected to be a
        // string written by save.
        for(Map.Entry<String, ?> entry : keys.entrySet()) {
            key = entry.getKey();
            if (key.contains("theCache")) {
                cacheItem ci = new cacheItem();
                ro = (String)entry.getValue();
                key = key.replace("theCache", "");
                loadCacheItem(key, ro, ci);
                // Entries that fail to parse come back with a null object and are not kept in
                // memory; their preference entries are then deleted by purgeCache, which finds no
                // matching cache key.
                if (ci.cacheObject != null) {
                    cache.put(key, ci);
                }
            }
        }

        String theCacheTime = prefs.getString("theTimeCache", "");

        cacheTime = gson.fromJson(theCacheTime, cacheTime.getClass());

        // A missing or empty entry yields null here, so an empty map is used instead.
        if (cacheTime == null)
            cacheTime = new ArrayMap<>();

        cacheTimePolicy = new ArrayMap<>();

        // Policies are rebuilt from the defaults on every load.
        setDefaultCachePolicies();
        // The forced purge drops items older than 12 hours, and any key found in only one map,
        // before save writes the result; save's own unforced purge then returns early because
        // lastPurge was just set.
        purgeCache(true);
        save();
    }

    public void clearPrefs() {
        // Empties memory and removes every entry in the default preferences, including lastPurge;
        // save then writes the empty time map and the default policies back.
        clearAllCaches();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.clear();
        prefsEditor.commit();
        save();
    }

    /**
     * The maps are purged and copied on the caller's thread, and the writing runs on a new thread
     * that reads only the copies, so the caller can keep changing the maps. Only items marked
     * dirty are rewritten.
     */
    public void save() {

        purgeCache(false);
        // The copies are shallow and share the cacheItem objects, so clearing dirty inside the
        // thread also clears it on the live items.
        final Map<Object, Object> cache = new HashMap<>(this.cache);
        final Map<Object, Object> cacheTime = new HashMap<>(this.cacheTime);
        final Map<Object, Object> cacheTimePolicy = new HashMap<>(this.cacheTimePolicy);

        // save off to prefs

        new Thread(new Runnable(){
            public void run(){
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor prefsEditor = mPrefs.edit();
                String key;
                String json;
                cacheItem ci;
                Gson gson = new Gson();
                for(Map.Entry<Object, Object> entry : cache.entrySet()) {
                    ci = (cacheItem) entry.getValue();
                    // Items rebuilt by load start clean, so only those stored by cacheCall since
                    // the last save are written, each committed at once.
                    if (ci.dirty) {
                        ci.dirty = false;
                        json = gson.toJson(ci.cacheObject.getCacheEntry());
                        // This prefix is the form that load and purgeCache recognise.
                        key = "theCache" + entry.getKey().toString();
                        prefsEditor.putString(key, json);
                        prefsEditor.commit();
                    }
                }

                // The time and policy maps are rewritten on every save, whether or not any item
                // was dirty.
                json = gson.toJson(cacheTime);
                prefsEditor.putString("theTimeCache", json);

                json = gson.toJson(cacheTimePolicy);
                prefsEditor.putString("theTimeCachePolicy", json);

                prefsEditor.commit();
            }
        }).start();
    }

    /**
     * Drops entries saved more than 12 hours ago, whatever their call policy. It then makes cache
     * and cacheTime hold the same keys, deletes "theCache" preference entries whose key is no
     * longer cached, and records the run time under "lastPurge".
     */
    public void purgeCache(boolean purgeRegardless) {

        double seconds = CACHETIME_12HOUR;
        long lSeconds = (long)seconds;

        if (cacheTime == null)
            return;
        if (cache == null)
            return;

        GregorianCalendar now = new GregorianCalendar();
        Long thenTimeInMillis;
        long nowMS;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String purgeKey = "lastPurge";
        String obj;

        // Unless forced, this runs at most once every 12 hours. With no lastPurge stored, the
        // default is now, so the delta is 0 and the first unforced call returns early. For
        // example, a purge 3 hours ago gives 10800 < 43200, so nothing happens.
        if (!purgeRegardless) {
            Long delta = now.getTimeInMillis() - prefs.getLong(purgeKey, now.getTimeInMillis());
            if (delta / 1000 < seconds) {
                return; // we have checked recently
            }
        }

        ArrayList<Object> purgeList = new ArrayList<>();

        for (Map.Entry<Object, Object> entry : cacheTime.entrySet()) {
            if (entry != null) {
                // get the date
                obj = (String)entry.getValue();
                // Times that are missing or not a number are skipped here rather than purged.
                if (obj != null)
                    try {
                        thenTimeInMillis = Long.parseLong(obj);
                    } catch (Exception e) {
                        continue;
                    }
                else
                    continue;

                nowMS = now.getTimeInMillis();
                // For example, an entry saved 13 hours ago gives 46800 s > 43200, so its key is
                // queued for removal.
                long secondsDelta = (nowMS - thenTimeInMillis) / 1000;
                if (secondsDelta > lSeconds) {
                    purgeList.add(entry.getKey());
                }
            }
        }

        // Keys are collected first and removed after the loop, so no map is changed while it is
        // being iterated.
        int i = 0;
        for (i = 0; i < purgeList.size(); i++) {
            cacheTime.remove(purgeList.get(i));
            cache.remove(purgeList.get(i));
        }

        purgeList.clear();

        // Items that have no save time are removed.
        for(Map.Entry<Object, Object> entry : cache.entrySet()) {
            if (entry != null) {
                if (cacheTime.get(entry.getKey()) == null) {
                    purgeList.add(entry.getKey());
                }
            }
        }

        for (i = 0; i < purgeList.size(); i++)
            cache.remove(purgeList.get(i));

        purgeList.clear();

        // Save times that have no item are removed, so both maps end with the same key set.
        for(Map.Entry<Object, Object> entry : cacheTime.entrySet()) {
            if (entry != null) {
                if (cache.get(entry.getKey()) == null) {
                    purgeList.add(entry.getKey());
                }
            }
        }

        for (i = 0; i < purgeList.size(); i++)
            cacheTime.remove(purgeList.get(i));

        purgeList.clear();

        // remove from prefs the stored items that are no longer cached; a stored key is the cache
        // key with the "theCache" prefix
        String key;
        Map<String, ?> keys = prefs.getAll();

        // Each prefixed key is queued, then unqueued if some cache key equals it with the prefix
        // removed. "theTimeCache" and "theTimeCachePolicy" do not contain "theCache", so they are
        // never queued.
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            key = entry.getKey();
            if (key.contains("theCache")) {
                purgeList.add(entry.getKey());
                for (Map.Entry<Object, Object> centry : cache.entrySet()) {
                    if (centry != null) {
                        if (centry.getKey().equals(key.replace("theCache", ""))) {
                            purgeList.remove(entry.getKey());
                            break;
                        }
                    }
                }
            }
        }

        for (i = 0; i < purgeList.size(); i++) {
            obj = purgeList.get(i).toString();
            prefs.edit().remove(purgeList.get(i).toString()).commit();
        }

        prefs.edit().putLong(purgeKey, now.getTimeInMillis()).commit();

    }


    /**
     * Stores the response under the call name, with param.toString() appended when param is
     * non-null; for example, eLoadMatch with 42 gives "eLoadMatch42". A repeat call replaces both
     * the item and its time. The item is marked dirty so the next save writes it; nothing is
     * persisted before then.
     */
    public void cacheCall(RestObject ro, ApiManager.savedCall savedCall, Object param) {

        Gson gson = new Gson();
        GregorianCalendar now = new GregorianCalendar();
        Long l = now.getTimeInMillis();

        String timeMillis = l.toString();
        String key =  savedCall.name();
        cacheItem ci = new cacheItem();
        ci.cacheObject = ro;
        ci.dirty = true;

        if(param==null) {
            cache.put(key, ci);
            cacheTime.put(key, timeMillis);
        } else {
            key += param.toString();
            cache.put(key, ci);
            cacheTime.put(key, timeMillis);
        }


    }

    /**
     * Builds the same key as cacheCall (string concatenation uses param's toString) and returns
     * whole seconds since that save, truncated, or -1 when no time is stored. For example, saved
     * at 1000 ms with now at 3500 ms gives 2.
     */
    public double timeSinceCacheSaved(ApiManager.savedCall savedCall, Object param) {

        GregorianCalendar now = new GregorianCalendar();
        Gson gson = new Gson();

        String key;

        if(param==null) {
            key =  savedCall.name();
        } else {
            key =  savedCall.name() + param;
        }

        if (!cacheTime.containsKey(key)) {

            return -1;

        } else {

            String thenTimeString = (String) cacheTime.get(key);
            Long thenTimeInMillis = Long.parseLong(thenTimeString);
            long nowMS =0;

            //assume we can get the current time
            nowMS = now.getTimeInMillis();

            long secondsSince = (nowMS - thenTimeInMillis) / 1000;

            return (double) secondsSince;
        }
    }

    /**
     * Returns true when the call has no policy, nothing is stored, or the age exceeds the policy.
     * The policy is looked up under the original call, but the age for future and past matches
     * comes from the eLoadMatches entry with the same param. For example, an eLoadMatchesFuture
     * policy of 10800 s with eLoadMatches saved 200 s ago gives false.
     */
    public boolean cacheTimedOut(ApiManager.savedCall savedCall, Object param) {
        if (cacheTimePolicy.get(savedCall.name())==null)
            return true;

        double s = (double) cacheTimePolicy.get(savedCall.name());
        double t = 0;
        ApiManager.savedCall callTocheck = savedCall;

        // we only save off loadMatches for time check (future matches just override the cached matches)

        if (callTocheck == ApiManager.savedCall.eLoadMatchesFuture || callTocheck == ApiManager.savedCall.eLoadMatchesPast)
            callTocheck = ApiManager.savedCall.eLoadMatches;

        t = timeSinceCacheSaved(callTocheck, param);
        if (t == -1 || t > s)
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keys are bare call names, so one lifetime covers every param. eLoadLiveMatches is put twice
     * and the later put wins, leaving it at CACHETIME_INSTANT. Calls not listed have no policy, so
     * cacheTimedOut always reports them as timed out.
     */
    void setDefaultCachePolicies() {

        cacheTimePolicy.clear();

        cacheTimePolicy.put(ApiManager.savedCall.eLoadCalendar.name(), CACHETIME_HOUR);
        cacheTimePolicy.put(ApiManager.savedCall.eLoadMatch.name(), CACHETIME_FREQUENT);
        cacheTimePolicy.put(ApiManager.savedCall.eLoadMatches.name(), CACHETIME_FREQUENT);
        cacheTimePolicy.put(ApiManager.savedCall.eLoadLiveMatches.name(), CACHETIME_30SECS);
        cacheTimePolicy.put(ApiManager.savedCall.eLoadMatchesFuture.name(), CACHETIME_3HOUR);
        cacheTimePolicy.put(ApiManager.savedCall.eLoadMatchesPast.name(), CACHETIME_12HOUR);
        cacheTimePolicy.put(ApiManager.savedCall.eLoadLiveMatches.name(), CACHETIME_INSTANT);
        cacheTimePolicy.put(ApiManager.savedCall.eGetOdds.name(), CACHETIME_FREQUENT);
        cacheTimePolicy.put(ApiManager.savedCall.eGetOddsQuick.name(), CACHETIME_FREQUENT);
        cacheTimePolicy.put(ApiManager.savedCall.eGetOffers.name(), CACHETIME_MODERATE);
        cacheTimePolicy.put(ApiManager.savedCall.eGetTips.name(), CACHETIME_MODERATE);
        cacheTimePolicy.put(ApiManager.savedCall.eLoadSettings.name(), CACHETIME_INSTANT);
        cacheTimePolicy.put(ApiManager.savedCall.eGetSearchResults.name(), CACHETIME_INSTANT);
        cacheTimePolicy.put(ApiManager.savedCall.eChangeSettingsValue.name(), CACHETIME_INSTANT);
        cacheTimePolicy.put(ApiManager.savedCall.eGetOddsComparison.name(), CACHETIME_INSTANT);
        cacheTimePolicy.put(ApiManager.savedCall.ePostAcca.name(), CACHETIME_INSTANT);
        cacheTimePolicy.put(ApiManager.savedCall.eGetAccaBets.name(), CACHETIME_FREQUENT);
        cacheTimePolicy.put(ApiManager.savedCall.eGetTutorial.name(), CACHETIME_INSTANT);
        cacheTimePolicy.put(ApiManager.savedCall.eGetAccas.name(), CACHETIME_INSTANT);
        cacheTimePolicy.put(ApiManager.savedCall.eGetBanner.name(), CACHETIME_NEARLYINSTANT);
    }

    /**
     * Replaces the maps in memory only; preference entries stay until save overwrites them or
     * purgeCache removes them.
     */
    public void clearAllCaches()
    {
        cache = new ArrayMap<>();
        cacheTime = new ArrayMap<>();
        cacheTimePolicy = new ArrayMap<>();
        setDefaultCachePolicies();
    }

    /**
     * dirty marks an item not yet written by save. cacheObject starts as a plain RestObject, which
     * loadCacheItem keeps for keys it does not parse.
     */
    private class cacheItem {
        public RestObject cacheObject = new RestObject();
        public Boolean dirty = false;
    }

    /**
     * Picks the model type by substring match on the key, so order matters. eLoadMatches is tested
     * before eLoadMatch because "eLoadMatches…" contains "eLoadMatch", and eGetOddsComparison
     * before eGetOdds for the same reason. eLoadMatchesFuture and eLoadMatchesPast keys also fall
     * into the matches branch. A parse failure sets cacheObject to null so that load drops the
     * item.
     */
    protected void loadCacheItem(String key, String json, cacheItem ci)
    {
        if (key.contains(ApiManager.savedCall.eLoadCalendar.name())) {
            calendar c = new calendar();
            try {
                c.loadCacheEntry(json);
            } catch (Exception e){
                ci.cacheObject = null;
                return;
            }
            ci.cacheObject = c;
        } else
        if (key.contains(ApiManager.savedCall.eLoadMatches.name()) ||
                key.contains(ApiManager.savedCall.eLoadLiveMatches.name())) {
            matchesContainer c = new matchesContainer();
            try {
                c.loadCacheEntry(json);
            } catch (Exception e){
                ci.cacheObject = null;
                return;
            }
            ci.cacheObject = c;
        } else
        if (key.contains(ApiManager.savedCall.eLoadMatch.name())) {
            match c = new match();
            try {
                c.loadCacheEntry(json);
            } catch (Exception e){
                ci.cacheObject = null;
                return;
            }
            ci.cacheObject = c;
        } else
        if (key.contains(ApiManager.savedCall.eLoadStatus.name())) {
            status c = new status();
            try {
                c.loadCacheEntry(json);
            } catch (Exception e){
                ci.cacheObject = null;
                return;
            }
            ci.cacheObject = c;
        } else
        if (key.contains(ApiManager.savedCall.eGetOddsComparison.name())) {
            // odds comparison entries are left as they are
        } else
        if (key.contains(ApiManager.savedCall.eGetOddsQuick.name()) || key.contains(ApiManager.savedCall.eGetOdds.name())) {

            oddsTypeContainer c = new oddsTypeContainer();
            try {
                c.loadCacheEntry(json);
            } catch (Exception e){
                ci.cacheObject = null;
                return;
            }
            ci.cacheObject = c;
        } else
        if (key.contains(ApiManager.savedCall.eGetOffers.name())) {
            offerContainer c = new offerContainer();
            try {
                c.loadCacheEntry(json);
            } catch (Exception e){
                ci.cacheObject = null;
                return;
            }
            ci.cacheObject = c;
        } else
        if (key.contains(ApiManager.savedCall.eGetTips.name())) {
            tipContainer c = new tipContainer();
            try {
                c.loadCacheEntry(json);
            } catch (Exception e){
                ci.cacheObject = null;
                return;
            }
            ci.cacheObject = c;

        } else
        if (key.contains(ApiManager.savedCall.eGetBanner.name())) {
            // banner entries are left as they are
        } else
        if (key.contains(ApiManager.savedCall.eGetTutorial.name())) {

            tutorialContainer tc = new tutorialContainer();
            try {
                tc.loadCacheEntry(json);
            } catch (Exception e) {
                ci.cacheObject = null;
                return;
            }
            ci.cacheObject = tc;

        } else

        {
            // Unrecognised keys keep the default plain RestObject and are still cached by load.
            Log.d("", "TODO - handle this?");
        }
    }


    /**
     * Returns the stored object cast to the model type for the call, or null when the key is
     * absent or the call has no case below, such as eLoadMatchesFuture, eGetBanner or
     * eGetOddsComparison. Age is not checked here; cacheTimedOut does that separately.
     */
    public RestObject retrieveCall(ApiManager.savedCall savedCall, Object param) {

        RestObject ro = null;
        Gson gson = new Gson();
        String key;

        if(param==null) {
            key =  savedCall.name();
        } else {
            key =  savedCall.name() + param;
        }

        if (cache.containsKey(key)) {

            cacheItem obj = (cacheItem) cache.get(key);

            switch (savedCall) {

                case eLoadMatches:
                case eLoadLiveMatches:
                    ro = (matchesContainer) obj.cacheObject;
                    break;
                case eLoadMatch:
                    ro = (match) obj.cacheObject;
                    break;
                case eLoadCalendar:
                    ro = (calendar) obj.cacheObject;
                    break;
                case eLoadStatus:
                    ro = (status) obj.cacheObject;
                    break;
                case eGetOdds:
                case eGetOddsQuick:
                    ro = (oddsTypeContainer) obj.cacheObject;
                    break;
                case eGetOffers:
                    ro = (offerContainer) obj.cacheObject;
                    break;
                case eGetTips:
                    ro = (tipContainer) obj.cacheObject;
                    break;
                case eGetTutorial:
                    ro = (tutorialContainer) obj.cacheObject;
                    break;
                default:
                break;
            }
        }

        return ro;
    }

}
