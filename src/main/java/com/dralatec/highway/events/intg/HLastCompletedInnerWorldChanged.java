package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "lv_last_completed_inner_world_changed" when a world's last completed inner world changed.
 */
public class HLastCompletedInnerWorldChanged extends HighwayIntegrationEvent {
    public HLastCompletedInnerWorldChanged(String worldId, String innerWorldId) {
        // Carries both ids, so the server knows which world the inner world belongs to.
        super("lv_last_completed_inner_world_changed");
        put("worldId", worldId);
        put("innerWorldId", innerWorldId);
    }
}
