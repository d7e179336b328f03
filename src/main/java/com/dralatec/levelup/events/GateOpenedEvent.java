package com.dralatec.levelup.events;

/**
 * This is the event that's posted when a gate was opened.
 */
public class GateOpenedEvent {
    /**
     * Stored as passed, with no null check, and left publicly writable.
     */
    public String GateId;

    public GateOpenedEvent(String gateId) {
        GateId = gateId;
    }
}
