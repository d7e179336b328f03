package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "lv_latest_score_changed" when a score's latest value changed.
 */
public class HLatestScoreChangedEvent extends HighwayIntegrationEvent {
    public HLatestScoreChangedEvent(String scoreId, double latestScore) {
        super("lv_latest_score_changed");
        put("scoreId", scoreId);
        // A NaN or infinite latestScore is rejected by JSONObject, logged, and left out.
        put("latestScore", latestScore);
    }
}
