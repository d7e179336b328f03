package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "lv_gate_closed" when a gate was closed.
 */
public class HGateClosedEvent extends HighwayIntegrationEvent {
    public HGateClosedEvent(String gateId) {
        super("lv_gate_closed");
        // A null gateId leaves out the "gateId" key, because org.json drops null values.
        put("gateId", gateId);
    }
}
