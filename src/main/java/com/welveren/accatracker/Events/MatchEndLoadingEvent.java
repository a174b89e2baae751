/*
 * Event payload carrying only a message string, null until set.
 */
package com.welveren.accatracker.Events;

public class MatchEndLoadingEvent {
    public String mMessage;
}
