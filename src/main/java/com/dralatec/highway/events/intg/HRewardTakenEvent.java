package com.dralatec.highway.events.intg;

/**
 * Sent to the highway as "cv_reward_taken" when a reward was taken.
 */
public class HRewardTakenEvent extends HighwayIntegrationEvent {
    public HRewardTakenEvent(String rewardId, long lastGivenTimeMillis, int timesGiven, int lastSeqIdxGiven) {
        // Carries the same keys as HRewardGivenEvent; only the event name differs.
        super("cv_reward_taken");
        put("rewardId", rewardId);
        put("lastGivenTimeMillis", lastGivenTimeMillis);
        put("timesGiven", timesGiven);
        put("lastSeqIdxGiven", lastSeqIdxGiven);
    }
}
