package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "lv_world_completed" when a world was completed.
 */
public class HWorldCompletedEvent extends HighwayIntegrationEvent {
    public HWorldCompletedEvent(String worldId, boolean completed) {
        // The completed flag is sent as passed, with no checks.
        super("lv_world_completed");
        put("worldId", worldId);
        put("completed", completed);
    }
}
