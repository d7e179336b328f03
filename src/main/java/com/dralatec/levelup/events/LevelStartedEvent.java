package com.dralatec.levelup.events;

/**
 * This is the event that's posted when a level was started.
 */
public class LevelStartedEvent {
    /**
     * Carries only the id, stored as passed without any null check.
     */
    public String LevelId;

    public LevelStartedEvent(String levelId) {
        LevelId = levelId;
    }
}
