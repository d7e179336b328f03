package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "lv_level_started" when a level was started.
 */
public class HLevelStartedEvent extends HighwayIntegrationEvent {
    public HLevelStartedEvent(String levelId, int timesPlayed, int timesStarted, long fastestDurationMillis, long slowestDurationMillis) {
        // Unlike the ended event, this carries no completed flag and no last duration.
        super("lv_level_started");
        put("levelId", levelId);
        put("timesPlayed", timesPlayed);
        put("timesStarted", timesStarted);
        put("fastestDurationMillis", fastestDurationMillis);
        put("slowestDurationMillis", slowestDurationMillis);
    }
}
