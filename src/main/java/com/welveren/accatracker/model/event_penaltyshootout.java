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

        event_penaltyshootout ec = new event_penaltyshootout();
        ec.data = eventIn.data;
        ec.event_id = eventIn.event_id;
        ec.minute_extra = eventIn.minute_extra;
        ec.minute = eventIn.minute;
        ec.team_id = eventIn.team_id;
        ec.type = eventIn.type;

        if(eventIn.getClass().getSimpleName().equals("event_penaltyshootout") && ((event_penaltyshootout) eventIn).person_name != null) {
            event_penaltyshootout eIn = (event_penaltyshootout)eventIn;
            ec.person_name = eIn.person_name;
            ec.person_id = eIn.person_id;
            ec.missed = eIn.missed;
            ec.penalty_code = eIn.penalty_code;
        }
        else if(eventIn.data != null) {
            // ids arrive from Gson as doubles
            Map person = (Map)eventIn.data.get("person");
            ec.person_name = (String)person.get("name");
            Object idValue = person.get("id");
            Long roundedId = Math.round((Double)idValue);
            ec.person_id = roundedId.intValue();

            ec.missed = (Boolean)eventIn.data.get("missed");
            ec.penalty_code = (String)eventIn.data.get("code");
        }

        return ec;
    }
}
