package com.dralatec.levelup.events;

/**
 * This is the event that's posted when a world was assigned a reward.
 */
public class WorldAssignedRewardEvent {
    /**
     * Carries only the world id; the reward itself is not included.
     */
    public String WorldId;

    public WorldAssignedRewardEvent(String worldId) {
        WorldId = worldId;
    }
}
