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

        event_substitution ec = new event_substitution();
        ec.data = eventIn.data;
        ec.event_id = eventIn.event_id;
        ec.minute_extra = eventIn.minute_extra;
        ec.minute = eventIn.minute;
        ec.team_id = eventIn.team_id;
        ec.type = eventIn.type;


        if(eventIn.getClass().getSimpleName().equals("event_substitution") && ((event_substitution) eventIn).player_on != null) {
            event_substitution eIn = (event_substitution )eventIn;
            ec.player_on = eIn.player_on;
            ec.player_on_id = eIn.player_on_id;
            ec.player_off = eIn.player_off;
            ec.player_off_id = eIn.player_off_id;
        }
        else if(eventIn.data != null) {
            // ids arrive from Gson as doubles
            Map personOn = (Map)eventIn.data.get("person_on");
            ec.player_on = (String)personOn.get("name");
            Object idValue = personOn.get("id");
            Long roundedId = Math.round((Double)idValue);
            ec.player_on_id = roundedId.intValue();

            Map personOff = (Map)eventIn.data.get("person_off");
            ec.player_off = (String)personOff.get("name");
            Object idOffValue = personOff.get("id");
            Long roundedId2 = Math.round((Double)idOffValue);
            ec.player_off_id = roundedId2.intValue();
        }

        return ec;
    }

}
