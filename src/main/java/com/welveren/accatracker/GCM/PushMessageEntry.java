/*
 * Plain holder for one push's type code and its optional id or url.
 */
package com.welveren.accatracker.GCM;

public class PushMessageEntry {

    public String code;
    public Integer id;
    public String url;

    public PushMessageEntry(){

    }
}
