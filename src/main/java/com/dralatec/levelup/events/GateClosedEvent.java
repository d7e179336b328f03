package com.dralatec.levelup.events;

/**
 * This is the event that's posted when a gate was closed.
 */
public class GateClosedEvent {
    /**
     * Public and not final; holds the id exactly as passed, null included.
     */
    public String GateId;

    public GateClosedEvent(String gateId) {
        GateId = gateId;
    }
}
