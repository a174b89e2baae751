/*
 * One selection in an acca as the server returns it: the match, the chosen odds and their status,
 * with the acca and user kept as strings.
 */
package com.welveren.accatracker.model;

import com.google.gson.annotations.Expose;

public class acca_detail extends RestObject
{
    @Expose
    public String acca;
    @Expose
    public String user;
    @Expose
    public match match;
    @Expose
    public odds odds_selection;
    @Expose
    public String status;
}
