package com.dralatec.sync.events;

/**
 * Posted when meta-data sync started.
 */
public class MetaDataSyncStartedEvent {
}
