package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.util.Map;

public class event_penaltyshootout extends event   {

    @Expose
    public String person_name;

    @Expose
    public Integer person_id;

    @Expose
    public Boolean missed;

    @Expose
    public String penalty_code;

    /**
     * Copies the common fields into a new event_penaltyshootout, then reads the taker's name and
     * id, missed and code from an event_penaltyshootout that has a taker, or else from data. Read
     * from data, it must hold a person map with a numeric id, or this throws.
     */
    public static event objectifyFromEvent(event eventIn) {

        event_penaltyshootout ep = new event_penaltyshootout();
        ep.data = eventIn.data;
        ep.event_id = eventIn.event_id;
        ep.minute_extra = eventIn.minute_extra;
        ep.minute = eventIn.minute;
        ep.team_id = eventIn.team_id;
        ep.type = eventIn.type;

        if(eventIn.getClass().getSimpleName().equals("event_penaltyshootout") && ((event_penaltyshootout) eventIn).person_name != null) {
            event_penaltyshootout eIn = (event_penaltyshootout)eventIn;
            ep.person_name = eIn.person_name;
            ep.person_id = eIn.person_id;
            ep.missed = eIn.missed;
            ep.penalty_code = eIn.penalty_code;
        }
        else if(eventIn.data != null) {
            // ids arrive from Gson as doubles
            Map person = (Map)eventIn.data.get("person");
            ep.person_name = (String)person.get("name");
            Object idValue = person.get("id");
            Long roundedId = Math.round((Double)idValue);
            ep.person_id = roundedId.intValue();

            ep.missed = (Boolean)eventIn.data.get("missed");
            ep.penalty_code = (String)eventIn.data.get("code");
        }

        return ep;
    }
}
