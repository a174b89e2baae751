/*
 * Plain record of one bookmaker's id, name, active flag and account flag.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

public class tutorialbookmaker {
    @Expose
    public Integer id;
    @Expose
    public String name;
    @Expose
    public Boolean active;
    @Expose
    public Boolean has_account;
}
