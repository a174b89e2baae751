/*
 * Event payload carrying an odds object and a name, both null until set.
 */
package com.welveren.accatracker.Events;

import com.welveren.accatracker.model.odds;

public class AddBetRequestEvent {
    public odds theOdd = null;
    public String name = null;
}
