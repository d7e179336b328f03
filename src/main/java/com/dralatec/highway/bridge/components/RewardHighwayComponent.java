/*
 * Forwards reward given and taken events from the core module to the highway, adding the reward's
 * stored statistics, and registers the core version as "dralatec.cv".
 */
package com.dralatec.highway.bridge.components;

import com.dralatec.Dralatec;
import com.dralatec.data.RewardStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;
import com.dralatec.highway.bridge.HighwayBridgeUtils;
import com.dralatec.highway.events.intg.HRewardGivenEvent;
import com.dralatec.highway.events.intg.HRewardTakenEvent;
import com.squareup.otto.Subscribe;

public class RewardHighwayComponent extends BaseHighwayComponent {
    @Override
    public void registerVersion() {
        HighwayBridgeUtils.addVersionToHighway("cv", Dralatec.class.getName());
    }

    @Subscribe
    public void onRewardGivenEvent(RewardGivenEvent rewardGivenEvent) {
        postIntegrationEvent(new HRewardGivenEvent(rewardGivenEvent.RewardId, RewardStorage.getLastGivenTimeMillis(rewardGivenEvent.RewardId), RewardStorage.getTimesGiven(rewardGivenEvent.RewardId), RewardStorage.getLastSeqIdxGiven(rewardGivenEvent.RewardId)));
    }

    @Subscribe
    public void onRewardTakenEvent(RewardTakenEvent rewardTakenEvent) {
        // A taken event sends the same fields as a given event: last given time, times given and
        // last sequence index. They are read when the event is handled, so they reflect storage
        // after the change.
        postIntegrationEvent(new HRewardTakenEvent(rewardTakenEvent.RewardId, RewardStorage.getLastGivenTimeMillis(rewardTakenEvent.RewardId), RewardStorage.getTimesGiven(rewardTakenEvent.RewardId), RewardStorage.getLastSeqIdxGiven(rewardTakenEvent.RewardId)));
    }
}
