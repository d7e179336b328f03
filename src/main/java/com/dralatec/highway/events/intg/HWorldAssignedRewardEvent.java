package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "lv_world_assigned_reward" when a world was assigned a reward.
 */
public class HWorldAssignedRewardEvent extends HighwayIntegrationEvent {
    public HWorldAssignedRewardEvent(String worldId, String rewardId) {
        // A null rewardId leaves out the "rewardId" key, because org.json drops null values.
        super("lv_world_assigned_reward");
        put("worldId", worldId);
        put("rewardId", rewardId);
    }
}
