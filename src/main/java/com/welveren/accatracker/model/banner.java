/*
 * Describes a banner from the API: its text, links and display settings, plus an optional
 * bookmaker whose branding holds a logo and colour lists for primary, secondary, text and button
 * use. A response nests the banner in payload, which decapsulate returns.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class banner extends RestObject {
    @Expose
    private banner payload;

    /**
     * The value of type that marks a text banner.
     */
    public static final String TYPE_TEXT = "text";

    @Expose
    public String type;
    @Expose
    public String title;
    @Expose
    public String description;
    @Expose
    public String style;
    @Expose
    public String image_url;
    @Expose
    public String url;
    @Expose
    public Boolean active;
    @Expose
    public Integer interval;

    @Expose
    public bannerBookmaker bookmaker;

    public class bannerBookmaker {
        @Expose
        public String bookmaker_id;
        @Expose
        public String name;
        @Expose
        public bannerBranding branding;
    }

    public class bannerBranding {
        @Expose
        public String logo;
        @Expose
        public ArrayList<Float> primary;
        @Expose
        public ArrayList<Float> secondary;
        @Expose
        public ArrayList<Float> text;
        @Expose
        public brandingButton button;
    }

    public class brandingButton {
        @Expose
        public ArrayList<Float> primary;
        @Expose
        public ArrayList<Float> text;
    }

    public Object decapsulate()
    {
        return payload;
    }
}
