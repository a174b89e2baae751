/*
 * Holds a list of days from a response and finds positions in it. Gson fills the list through the
 * exposed field, or loadCacheEntry parses it from a JSON array of days. One index lookup finds the
 * entry typed today; the other counts whole days from the first entry's date.
 */
package com.welveren.accatracker.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class calendar extends RestObject {


    public static final String DAYTYPE_PAST = "past";
    public static final String DAYTYPE_TODAY = "today";
    public static final String DAYTYPE_FUTURE = "future";

    @Expose
    private ArrayList<day> payload;

    @Override
    public Object getCacheEntry() {
        return payload;
    }

    public void loadCacheEntry(String jsonEntry) {

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<day>>(){}.getType();
        payload = gson.fromJson(jsonEntry, type);
    }



    /**
     * Returns 0 when no entry is typed today or the list is null, the same result as when the
     * first entry is today.
     */
    public Integer getIndexForToday() {

        Integer currentIndex = 0;

        if (payload != null) {
            for (int i = 0; i < payload.size(); i++) {

                day aDay = payload.get(i);

                if(aDay.getType().equals(calendar.DAYTYPE_TODAY)) {

                    currentIndex = i;
                    break;
                }
            }
        }
        return currentIndex;

    }
    /**
     * Returns -1 for an empty or missing list, which is also the result for the day before the
     * first entry. The hour of the caller's Date is set to 0 in place.
     */
    public long getIndexForDate(Date aDate) {

        aDate.setHours(0);
        long index = -1;

        if(payload == null || payload.size() == 0) return -1;
        // whole days between the first calendar day and the given date
        day aDay = payload.get(0);
        Date dateFrom = aDay.getShort_date();
        // on the local clock, so a daylight saving change in between adds or loses no hour
        long different = aDate.getTime() - dateFrom.getTime() - (aDate.getTimezoneOffset() - dateFrom.getTimezoneOffset()) * 60000L;
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;
        // Integer division truncates toward zero. Three days after the first entry gives 3, while
        // a date less than a day before it gives 0.
        index = different / daysInMilli;

        return index;

    }

    public void updateForToday() {


    }

    public ArrayList<day> getPayload() {
        return payload;
    }

    public void setPayload(final ArrayList<day> payload) {
        this.payload = payload;
    }

    public ArrayList<day> getDays() {
        return getPayload();
    }

    @Override
    public Object decapsulate() {
        return this;
    }

}
