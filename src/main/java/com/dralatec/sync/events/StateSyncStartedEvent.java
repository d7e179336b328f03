package com.dralatec.sync.events;

/**
 * Posted when state sync started.
 */
public class StateSyncStartedEvent {
}
