/*
 * Event payload with a message string and a nullable Boolean flag.
 */
package com.welveren.accatracker.Events;

public class BetManagerEvent {
    public String mMessage;
    public Boolean mBetAdded;
}
