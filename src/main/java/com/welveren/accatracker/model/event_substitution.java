package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.util.Map;

public class event_substitution extends event   {

    @Expose
    public String player_on;

    @Expose
    public Integer player_on_id;

    @Expose
    public String player_off;

    @Expose
    public Integer player_off_id;

    /**
     * Copies the common fields into a new event_substitution, then reads both players from an
     * event_substitution that has them, or else from data. Read from data, person_on and
     * person_off must each be a map with a numeric id, or this throws.
     */
    public static event objectifyFromEvent(event eventIn) {

        event_substitution es = new event_substitution();
        es.data = eventIn.data;
        es.event_id = eventIn.event_id;
        es.minute_extra = eventIn.minute_extra;
        es.minute = eventIn.minute;
        es.team_id = eventIn.team_id;
        es.type = eventIn.type;


        if(eventIn.getClass().getSimpleName().equals("event_substitution") && ((event_substitution) eventIn).player_on != null) {
            event_substitution eIn = (event_substitution )eventIn;
            es.player_on = eIn.player_on;
            es.player_on_id = eIn.player_on_id;
            es.player_off = eIn.player_off;
            es.player_off_id = eIn.player_off_id;
        }
        else if(eventIn.data != null) {
            // ids arrive from Gson as doubles
            Map personOn = (Map)eventIn.data.get("person_on");
            es.player_on = (String)personOn.get("name");
            Object idValue = personOn.get("id");
            Long roundedId = Math.round((Double)idValue);
            es.player_on_id = roundedId.intValue();

            Map personOff = (Map)eventIn.data.get("person_off");
            es.player_off = (String)personOff.get("name");
            Object idOffValue = personOff.get("id");
            Long roundedOffId = Math.round((Double)idOffValue);
            es.player_off_id = roundedOffId.intValue();
        }

        return es;
    }

}
