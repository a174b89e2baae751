package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.util.Map;

public class event_goal extends event   {

    @Expose
    public String person_name;

    @Expose
    public String person_image_url;

    @Expose
    public Integer assist_event_id;

    @Expose
    public Boolean penalty;

    @Expose
    public Boolean own_goal;

    @Expose
    public Integer person_id;

    @Expose
    public Boolean assist;

    @Expose
    public String assist_person;

    @Expose
    public String assist_name;

    /**
     * Copies the common fields into a new event_goal, then fills the scorer, the assist, own_goal
     * and penalty flags, and the assist's event id from an event_goal that has a scorer, or else
     * from data. Read from data, person and any assist_data must be maps holding numeric ids, or
     * this throws.
     */
    public static event objectifyFromEvent(event eventIn) {

        event_goal eg = new event_goal();
        eg.data = eventIn.data;
        eg.event_id = eventIn.event_id;
        eg.minute_extra = eventIn.minute_extra;
        eg.minute = eventIn.minute;
        eg.team_id = eventIn.team_id;
        eg.type = eventIn.type;

        if(eventIn.getClass().getSimpleName().equals("event_goal") && ((event_goal) eventIn).person_name != null) {
            event_goal egIn = (event_goal )eventIn;
            eg.person_name = egIn.person_name;
            eg.person_id = egIn.person_id;
            eg.assist = egIn.assist;
            eg.own_goal = egIn.own_goal;
            eg.penalty = egIn.penalty;
            eg.assist_event_id = egIn.assist_event_id;
        }
        else if(eventIn.data != null) {
            // ids arrive from Gson as doubles
            Map person = (Map)eventIn.data.get("person");
            eg.person_name = (String)person.get("name");
            Object idValue = person.get("id");
            Long roundedId = Math.round((Double)idValue);
            eg.person_id = roundedId.intValue();

            // A flag missing from data stays null rather than false.
            eg.assist = (Boolean)eventIn.data.get("assist");
            eg.own_goal = (Boolean)eventIn.data.get("own_goal");
            eg.penalty = (Boolean)eventIn.data.get("penalty");
            // An unassisted goal may come without assist_data; its assist_event_id stays null.
            Map ad = (Map)eventIn.data.get("assist_data");
            if (ad != null) {
                Object eventIDValue = ad.get("event_id");
                Long roundedEventId = Math.round((Double)eventIDValue);
                eg.assist_event_id =  roundedEventId.intValue();
            }
        }

        return eg;
    }
}
