package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "cv_reward_given" when a reward was given.
 */
public class HRewardGivenEvent extends HighwayIntegrationEvent {
    public HRewardGivenEvent(String rewardId, long lastGivenTimeMillis, int timesGiven, int lastSeqIdxGiven) {
        // lastGivenTimeMillis is a time in milliseconds, and all four values are sent as passed.
        super("cv_reward_given");
        put("rewardId", rewardId);
        put("lastGivenTimeMillis", lastGivenTimeMillis);
        put("timesGiven", timesGiven);
        put("lastSeqIdxGiven", lastSeqIdxGiven);
    }
}
