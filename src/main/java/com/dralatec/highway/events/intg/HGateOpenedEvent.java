package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "lv_gate_opened" when a gate was opened.
 */
public class HGateOpenedEvent extends HighwayIntegrationEvent {
    public HGateOpenedEvent(String gateId) {
        super("lv_gate_opened");
        // A null gateId leaves out the "gateId" key, because org.json drops null values.
        put("gateId", gateId);
    }
}
