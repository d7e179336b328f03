package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "lv_mission_completion_revoked" when a mission's completion was revoked.
 */
public class HMissionCompletionRevokedEvent extends HighwayIntegrationEvent {
    public HMissionCompletionRevokedEvent(String missionId, boolean completed, int timesCompleted) {
        // Carries the same keys as HMissionCompletedEvent; only the event name differs.
        super("lv_mission_completion_revoked");
        put("missionId", missionId);
        put("completed", completed);
        put("timesCompleted", timesCompleted);
    }
}
