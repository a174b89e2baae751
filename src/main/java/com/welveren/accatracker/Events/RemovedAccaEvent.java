/*
 * Event with no fields; receiving the type itself is the signal.
 */
package com.welveren.accatracker.Events;

public class RemovedAccaEvent {

}
