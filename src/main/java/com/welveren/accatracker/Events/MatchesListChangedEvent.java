/*
 * Event payload carrying a single nullable Integer position.
 */
package com.welveren.accatracker.Events;

public class MatchesListChangedEvent {
    public Integer mPosition;
}
