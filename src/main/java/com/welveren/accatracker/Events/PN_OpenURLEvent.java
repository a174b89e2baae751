/*
 * Event payload carrying a single URL string, null until set.
 */
package com.welveren.accatracker.Events;

public class PN_OpenURLEvent {
    public String url = null;
}
