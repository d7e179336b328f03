package com.dralatec.levelup.events;

/**
 * This is the event that's posted when a world's last completed inner world changed.
 */
public class LastCompletedInnerWorldChanged {
    /**
     * Both ids are stored as passed; neither is checked for null.
     */
    public String WorldId;
    public String InnerWorldId;

    public LastCompletedInnerWorldChanged(String worldId, String innerWorldId) {
        WorldId = worldId;
        InnerWorldId = innerWorldId;
    }
}
