/*
 * One selection for a new acca: the match, the chosen odds, a live flag and the match date as
 * text. getTime and getNiceDate both parse that text according to whether it carries BST or GMT.
 * They return 0 or an empty string when it carries neither or does not parse.
 */
package com.welveren.accatracker.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class bet {
    public String match_title;
    public Integer match_id;
    public odds odd;
    public String name;
    public Integer live;        //0=Prematch, 1=Live
    public String match_date;

    public long getTime()
    {
        long timeInMillis = 0;

        SimpleDateFormat formatter;
        // BST is matched as literal text, not parsed as a zone, so the time is read in the
        // device's default time zone.
        if (match_date.contains("BST"))
        {
            formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'BST' yyyy", new java.util.Locale("en", "GB"));
        }
        else
        {
            if (match_date.contains("GMT"))
            {
                // The zone is read as GMT alone or as GMT with an offset, such as GMT+01:00.
                formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", new Locale("en", "GB"));
            }
            else
            {
                return timeInMillis;
            }
        }
        try
        {
            Date createDate = formatter.parse(match_date);
            timeInMillis = createDate.getTime();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return timeInMillis;
    }
    public String getNiceDate()
    {
        String convertedDate = "";
        SimpleDateFormat formatter;
        if (match_date.contains("BST"))
        {
            formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'BST' yyyy", new java.util.Locale("en", "GB"));
        }
        else
        {
            if (match_date.contains("GMT"))
            {
                formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", new Locale("en", "GB"));
            }
            else
            {
                return convertedDate;
            }
        }
        try
        {
            Date createDate = formatter.parse(match_date);
            // The same formatter, still in the en-GB locale, then writes the full weekday, day,
            // full month and year, a dash, and the 12-hour time with its AM or PM marker.
            formatter.applyPattern("EEEE d MMMM y - h:mma");
            convertedDate = formatter.format(createDate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return convertedDate;
    }
}
