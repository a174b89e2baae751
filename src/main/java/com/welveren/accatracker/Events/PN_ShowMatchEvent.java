/*
 * Event payload carrying a match object and a nullable Integer ID.
 */
package com.welveren.accatracker.Events;

import com.welveren.accatracker.model.match;

public class PN_ShowMatchEvent {
    public match mMatch;
    public Integer mMatchID;
}
