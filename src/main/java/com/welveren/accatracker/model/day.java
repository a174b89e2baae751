/*
 * A calendar day as read by Gson, with its type, names, numbers and a yyyy-MM-dd date string.
 * getShort_date parses that string in the default time zone. The static getDaysDiff measures a
 * date string against the local start of today.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class day {

    @Expose
    private String type;

    @Expose
    private Integer day_number;

    @Expose
    private String day_name;

    @Expose
    private String day_name_short;

    @Expose
    private Integer month_number;

    @Expose
    private String month_name;

    @Expose
    private String month_name_short;

    @Expose
    private Integer year_number;

    @Expose
    private String short_date;

    public String getType() {return type;}
    public void setType(String type) {this.type = type;}
    /**
     * Returns null, after printing the stack trace, when the string doesn't parse.
     */
    public Date getShort_date(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;

        try {
            date = formatter.parse(short_date);
        }
        catch(ParseException p) {
            p.printStackTrace();
        }
        return date;
    }
    public String getShort_dateString(){
        return short_date;
    }
    public void setShort_date(String short_date) {this.short_date = short_date;}
    public Integer getDay_number() {return day_number;}
    public void setDay_number(Integer day_number){this.day_number = day_number;}
    public String getDay_name() {return day_name;}
    public void setDay_name(String day_name) {this.day_name = day_name;}
    public String getDay_name_short() {return day_name_short;}
    public void setDay_name_short(String day_name_short) {this.day_name_short = day_name_short;}
    public Integer getMonth_number() {return month_number;}
    public void setMonth_number(Integer month_number) {this.month_number = month_number;}
    public String getMonth_name(){return month_name;}
    public void setMonth_name(String month_name) {this.month_name = month_name;}
    public String getMonth_name_short() {return month_name_short;}
    public void setMonth_name_short(String month_name_short) {this.month_name_short = month_name_short;}
    public Integer getYear_number(){return year_number;}
    public void setYear_number(Integer year_number) {this.year_number = year_number;}

    /**
     * Gives the signed whole days from today's local midnight to the given date: tomorrow gives 1
     * and yesterday gives -1. A string that fails to parse gives 0, the same as today.
     */
    public static long getDaysDiff(String shortDateString)
    {
        long diff = 0;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date createDate = null;
        try {
            createDate = formatter.parse(shortDateString);

            Date nowDate = new Date();

            // Built from the year, month and day getters, so it is midnight in the default time
            // zone, the same zone the formatter uses to read the string.
            Date nowDateZeroed = new Date(nowDate.getYear(), nowDate.getMonth(), nowDate.getDate(), 0, 0, 0);

            long thenms = createDate.getTime();
            long nowms = nowDateZeroed.getTime();
            // This is 86,400,000, which fits in an int because it is below Integer.MAX_VALUE.
            long MSInADay = (1000 * 60 * 60 * 24);

            diff = thenms - nowms;
            // Rounded, as a daylight saving change in between makes the span an hour more or less.
            diff = Math.round((double) diff / MSInADay);
        }
        catch (ParseException p) {
            p.printStackTrace();
        }
        return diff;
    }

}
