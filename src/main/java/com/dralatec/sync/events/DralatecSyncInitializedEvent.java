package com.dralatec.sync.events;

/**
 * Posted when DralatecSync was initialized.
 */
public class DralatecSyncInitializedEvent {
}
