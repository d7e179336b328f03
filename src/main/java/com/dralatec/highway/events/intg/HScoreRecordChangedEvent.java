package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "lv_score_record_changed" when a score's record changed.
 */
public class HScoreRecordChangedEvent extends HighwayIntegrationEvent {
    public HScoreRecordChangedEvent(String scoreId, double recordScore) {
        // A NaN or infinite recordScore is rejected by JSONObject, logged, and left out.
        super("lv_score_record_changed");
        put("scoreId", scoreId);
        put("recordScore", recordScore);
    }
}
