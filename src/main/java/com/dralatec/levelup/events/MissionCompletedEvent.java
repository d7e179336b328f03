package com.dralatec.levelup.events;

/**
 * This is the event that's posted when a mission was completed.
 */
public class MissionCompletedEvent {
    /**
     * Carries only the id; completion counts are not part of it.
     */
    public String MissionId;

    public MissionCompletedEvent(String missionId) {
        MissionId = missionId;
    }
}
