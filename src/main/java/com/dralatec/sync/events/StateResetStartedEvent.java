package com.dralatec.sync.events;

/**
 * Posted when a state reset started.
 */
public class StateResetStartedEvent {
}
