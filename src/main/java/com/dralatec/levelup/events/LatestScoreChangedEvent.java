package com.dralatec.levelup.events;

/**
 * This is the event that's posted when a score's latest value changed.
 */
public class LatestScoreChangedEvent {
    /**
     * Carries only the id, not the new value; stored unchecked.
     */
    public String ScoreId;

    public LatestScoreChangedEvent(String scoreId) {
        ScoreId = scoreId;
    }
}
