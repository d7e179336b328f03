package com.dralatec.events;

/**
 * This is the event that's posted when a reward was given.
 */
public class RewardGivenEvent {
    /**
     * This field is public and mutable, and subscribers read it directly.
     */
    public String RewardId;

    public RewardGivenEvent(String rewardId) {
        RewardId = rewardId;
    }
}
