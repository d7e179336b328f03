package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "lv_initialized" when LevelUp was initialized.
 */
public class HLevelUpInitializedEvent extends HighwayIntegrationEvent {
    public HLevelUpInitializedEvent() {
        // Carries no keys except the integration name, which is added when the event is posted.
        super("lv_initialized");
    }
}
