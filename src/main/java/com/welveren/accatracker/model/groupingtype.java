/*
 * A name and a numeric id, read by Gson from the exposed fields.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

public class groupingtype {

    @Expose
    public String name;

    @Expose
    public Integer id;

}
