package com.dralatec.levelup.events;

/**
 * This is the event that's posted when a level ended.
 */
public class LevelEndedEvent {
    /**
     * Carries only the id; play counts and durations are not included.
     */
    public String LevelId;

    public LevelEndedEvent(String levelId) {
        LevelId = levelId;
    }
}
