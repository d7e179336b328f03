package com.dralatec.events;

/**
 * This is the event that's posted when a reward was taken.
 */
public class RewardTakenEvent {
    /**
     * This field is public and mutable, and subscribers read it directly.
     */
    public String RewardId;

    public RewardTakenEvent(String rewardId) {
        RewardId = rewardId;
    }
}
