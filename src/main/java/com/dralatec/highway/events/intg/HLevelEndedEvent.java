/*
 * Packs a level's end result into the extra info of a highway integration event, one key per
 * argument. Durations are in milliseconds.
 */
package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "lv_level_ended" when a level ended.
 */
public class HLevelEndedEvent extends HighwayIntegrationEvent {
    public HLevelEndedEvent(String levelId, boolean completed, int timesPlayed, int timesStarted, long lastDurationMillis, long fastestDurationMillis, long slowestDurationMillis) {
        super("lv_level_ended");
        put("levelId", levelId);
        put("completed", completed);
        put("timesPlayed", timesPlayed);
        put("timesStarted", timesStarted);
        put("lastDurationMillis", lastDurationMillis);
        put("fastestDurationMillis", fastestDurationMillis);
        put("slowestDurationMillis", slowestDurationMillis);
    }
}
