package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.util.Map;

public class event_card extends event   {


    /**
     * Values compared against cardcode.
     */
    public final static String EVENT_YELLOWCARD = "YC";
    public final static String EVENT_SECONDYELLOWCARD = "Y2C";
    public final static String EVENT_REDCARD = "RC";

    @Expose
    public String person_name;

    @Expose
    public Integer person_id;

    @Expose
    public String cardcode;

    /**
     * Copies the common fields into a new event_card, then fills code and the person's name and id
     * from an event_card that has a code, or else from data. Read from data, it must hold a person
     * map with a numeric id, or this throws.
     */
    public static event objectifyFromEvent(event eventIn) {

        event_card ec = new event_card();
        ec.data = eventIn.data;
        ec.event_id = eventIn.event_id;
        ec.minute_extra = eventIn.minute_extra;
        ec.minute = eventIn.minute;
        ec.team_id = eventIn.team_id;
        ec.type = eventIn.type;

        if(eventIn.getClass().getSimpleName().equals("event_card") && ((event_card) eventIn).cardcode != null) {
            event_card ecIn = (event_card )eventIn;
            ec.cardcode = ecIn.cardcode;
            ec.person_name = ecIn.person_name;
            ec.person_id = ecIn.person_id;
        }
        else if(eventIn.data != null) {
            // ids arrive from Gson as doubles
            ec.cardcode = (String)eventIn.data.get("code");
            Map person = (Map)eventIn.data.get("person");
            ec.person_name = (String)person.get("name");
            Object idValue = person.get("id");
            // Example: an id read as 1234.0 becomes 1234.
            Long roundedId = Math.round((Double)idValue);
            ec.person_id = roundedId.intValue();
        }

        return ec;
    }

}
