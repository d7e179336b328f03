package com.dralatec.levelup.events;

/**
 * This is the event that's posted when a mission's completion was revoked.
 */
public class MissionCompletionRevokedEvent {
    /**
     * Carries only the id, stored as passed and publicly writable afterward.
     */
    public String MissionId;

    public MissionCompletionRevokedEvent(String missionId) {
        MissionId = missionId;
    }
}
