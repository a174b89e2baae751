/*
 * Event payload carrying only a message string, null until set.
 */
package com.welveren.accatracker.Events;

public class ConvertedBetSlipEvent {
    public String mMessage;
}
