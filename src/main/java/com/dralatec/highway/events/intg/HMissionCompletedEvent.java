package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "lv_mission_completed" when a mission was completed.
 */
public class HMissionCompletedEvent extends HighwayIntegrationEvent {
    public HMissionCompletedEvent(String missionId, boolean completed, int timesCompleted) {
        // The completed flag and the count are sent as passed, with no checks.
        super("lv_mission_completed");
        put("missionId", missionId);
        put("completed", completed);
        put("timesCompleted", timesCompleted);
    }
}
