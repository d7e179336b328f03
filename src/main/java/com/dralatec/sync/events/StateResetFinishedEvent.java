package com.dralatec.sync.events;

/**
 * Posted when a state reset finished.
 */
public class StateResetFinishedEvent {
}
