package com.dralatec.levelup.events;

/**
 * This is the event that's posted when a score's record changed.
 */
public class ScoreRecordChangedEvent {
    /**
     * Carries only the id, not the new record value itself.
     */
    public String ScoreId;

    public ScoreRecordChangedEvent(String scoreId) {
        ScoreId = scoreId;
    }
}
