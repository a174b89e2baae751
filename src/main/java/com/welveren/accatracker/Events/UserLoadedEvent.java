/*
 * Event whose receipt makes AccountOptionsFragment refresh its buttons; manualUser defaults false.
 */
package com.welveren.accatracker.Events;

public class UserLoadedEvent {
    public boolean manualUser = false;
}
