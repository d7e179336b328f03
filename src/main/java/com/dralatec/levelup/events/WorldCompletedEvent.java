package com.dralatec.levelup.events;

/**
 * This is the event that's posted when a world was completed.
 */
public class WorldCompletedEvent {
    /**
     * Carries only the id, stored as passed without a null check.
     */
    public String WorldId;

    public WorldCompletedEvent(String worldId) {
        WorldId = worldId;
    }
}
