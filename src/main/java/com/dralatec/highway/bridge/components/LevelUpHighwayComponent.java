/*
 * Connects the level-up module to the highway. When the server asks for "levelupModel", it
 * supplies the stored model as meta-data, and it turns each level-up bus event into a matching
 * highway integration event. Meta-data goes out only when the stored model exists and a
 * shared-preferences flag marks it as new, and reading it clears that flag. Event handlers add
 * counters and timings read from level, mission, score and world storage at the moment the event
 * is handled, so the values reflect storage state at that time.
 */
package com.dralatec.highway.bridge.components;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.bridge.HighwayBridgeUtils;
import com.dralatec.highway.events.intg.HGateClosedEvent;
import com.dralatec.highway.events.intg.HGateOpenedEvent;
import com.dralatec.highway.events.intg.HLastCompletedInnerWorldChanged;
import com.dralatec.highway.events.intg.HLatestScoreChangedEvent;
import com.dralatec.highway.events.intg.HLevelEndedEvent;
import com.dralatec.highway.events.intg.HLevelStartedEvent;
import com.dralatec.highway.events.intg.HLevelUpInitializedEvent;
import com.dralatec.highway.events.intg.HMissionCompletedEvent;
import com.dralatec.highway.events.intg.HMissionCompletionRevokedEvent;
import com.dralatec.highway.events.intg.HScoreRecordChangedEvent;
import com.dralatec.highway.events.intg.HWorldAssignedRewardEvent;
import com.dralatec.highway.events.intg.HWorldCompletedEvent;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.LevelStorage;
import com.dralatec.levelup.data.MissionStorage;
import com.dralatec.levelup.data.ScoreStorage;
import com.dralatec.levelup.data.WorldStorage;
import com.dralatec.levelup.events.GateClosedEvent;
import com.dralatec.levelup.events.GateOpenedEvent;
import com.dralatec.levelup.events.LastCompletedInnerWorldChanged;
import com.dralatec.levelup.events.LatestScoreChangedEvent;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.LevelStartedEvent;
import com.dralatec.levelup.events.LevelUpInitializedEvent;
import com.dralatec.levelup.events.MissionCompletedEvent;
import com.dralatec.levelup.events.MissionCompletionRevokedEvent;
import com.dralatec.levelup.events.ScoreRecordChangedEvent;
import com.dralatec.levelup.events.WorldAssignedRewardEvent;
import com.dralatec.levelup.events.WorldCompletedEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelUpHighwayComponent extends BaseHighwayComponent {
    @Override
    public void processNeededData(List<String> neededData) {
        // The flag is overwritten either way, so a later request without "levelupModel" cancels a
        // pending send.
        if (neededData.contains("levelupModel")) {
            this.needsMetaSend = true;
        } else {
            this.needsMetaSend = false;
        }
    }

    @Override
    protected JSONObject getMetaData() {
        // Both the stored model text and the "new model" preference are needed. If either is
        // missing, null is returned and the base class clears the pending flag without sending.
        String levelUpState = KeyValueStorage.getValue("dralatec.levelup.model");
        SharedPreferences preferences;
        boolean isLevelUpLatestKnown = false;

        try {
            preferences = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
            isLevelUpLatestKnown = preferences.getBoolean("com.dralatec.HWMetaLevelUp", false);
        } catch (Exception e) {
            DralatecUtils.LogError("DRALATEC/LevelUpHighwayComponent", "Something happen when tried to get levelup initialization status for HW. error: " + e.getMessage());
            return null;
        }

        if (!isLevelUpLatestKnown || levelUpState == null) {
            return null;
        }

        // The flag is cleared and committed synchronously here, before the payload is built or
        // sent, so each flagged model is returned at most once.
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putBoolean("com.dralatec.HWMetaLevelUp", false);
        prefsEditor.commit();

        JSONObject obj = new JSONObject();
        try {
            // The model is nested as a parsed object under "levelupModel". If the text doesn't
            // parse, the error is logged and an empty object is returned.
            obj.put("levelupModel", new JSONObject(levelUpState));
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC/LevelUpHighwayComponent", "Unexpected error while trying to put meta-data into json object.");
        }

        return obj;
    }

    @Override
    public void registerVersion() {
        // Registers as "dralatec.lv", reading LevelUp's VERSION field or falling back to "1".
        HighwayBridgeUtils.addVersionToHighway("lv", LevelUp.class.getName());
    }

    @Subscribe
    public void onGateOpenedEvent(GateOpenedEvent gateOpenedEvent) {
        // Gate events forward only the gate id.
        postIntegrationEvent(new HGateOpenedEvent(gateOpenedEvent.GateId));
    }

    @Subscribe
    public void onGateClosedEvent(GateClosedEvent gateClosedEvent) {
        postIntegrationEvent(new HGateClosedEvent(gateClosedEvent.GateId));
    }

    @Subscribe
    public void onLevelEndedEvent(LevelEndedEvent levelEndedEvent) {
        // Completion is looked up in WorldStorage with the level id, and the counts and durations
        // come from LevelStorage for that level.
        postIntegrationEvent(
                new HLevelEndedEvent(
                        levelEndedEvent.LevelId,
                        WorldStorage.isCompleted(levelEndedEvent.LevelId),
                        LevelStorage.getTimesPlayed(levelEndedEvent.LevelId),
                        LevelStorage.getTimesStarted(levelEndedEvent.LevelId),
                        LevelStorage.getLastDurationMillis(levelEndedEvent.LevelId),
                        LevelStorage.getFastestDurationMillis(levelEndedEvent.LevelId),
                        LevelStorage.getSlowestDurationMillis(levelEndedEvent.LevelId)));
    }

    @Subscribe
    public void onLevelStartedEvent(LevelStartedEvent levelStartedEvent) {
        // Start events carry the same counters as end events, but no completion flag and no last
        // duration.
        postIntegrationEvent(
                new HLevelStartedEvent(
                        levelStartedEvent.LevelId,
                        LevelStorage.getTimesPlayed(levelStartedEvent.LevelId),
                        LevelStorage.getTimesStarted(levelStartedEvent.LevelId),
                        LevelStorage.getFastestDurationMillis(levelStartedEvent.LevelId),
                        LevelStorage.getSlowestDurationMillis(levelStartedEvent.LevelId)));
    }

    @Subscribe
    public void onMissionCompletedEvent(MissionCompletedEvent missionCompletedEvent) {
        // Completion and revocation send the same fields: the mission's current completed flag and
        // its completion count.
        postIntegrationEvent(
                new HMissionCompletedEvent(
                        missionCompletedEvent.MissionId,
                        MissionStorage.isCompleted(missionCompletedEvent.MissionId),
                        MissionStorage.getTimesCompleted(missionCompletedEvent.MissionId)));
    }

    @Subscribe
    public void onMissionCompletionRevokedEvent(MissionCompletionRevokedEvent missionCompletionRevokedEvent) {
        postIntegrationEvent(
                new HMissionCompletionRevokedEvent(
                        missionCompletionRevokedEvent.MissionId,
                        MissionStorage.isCompleted(missionCompletionRevokedEvent.MissionId),
                        MissionStorage.getTimesCompleted(missionCompletionRevokedEvent.MissionId)));
    }

    @Subscribe
    public void onLatestScoreChangedEvent(LatestScoreChangedEvent latestScoreChangedEvent) {
        // The score id is paired with the latest value read back from ScoreStorage.
        postIntegrationEvent(new HLatestScoreChangedEvent(latestScoreChangedEvent.ScoreId, ScoreStorage.getLatestScore(latestScoreChangedEvent.ScoreId)));
    }

    @Subscribe
    public void onScoreRecordChangedEvent(ScoreRecordChangedEvent scoreRecordChangedEvent) {
        // Here the record value is read instead of the latest one.
        postIntegrationEvent(new HScoreRecordChangedEvent(scoreRecordChangedEvent.ScoreId, ScoreStorage.getRecordScore(scoreRecordChangedEvent.ScoreId)));
    }

    @Subscribe
    public void onWorldAssignedRewardEvent(WorldAssignedRewardEvent worldAssignedRewardEvent) {
        // The world's assigned reward is read from WorldStorage when the event arrives.
        postIntegrationEvent(new HWorldAssignedRewardEvent(worldAssignedRewardEvent.WorldId, WorldStorage.getAssignedReward(worldAssignedRewardEvent.WorldId)));
    }

    @Subscribe
    public void onWorldCompletedEvent(WorldCompletedEvent worldCompletedEvent) {
        postIntegrationEvent(new HWorldCompletedEvent(worldCompletedEvent.WorldId, WorldStorage.isCompleted(worldCompletedEvent.WorldId)));
    }

    @Subscribe
    public void onLastCompletedInnerWorldChanged(LastCompletedInnerWorldChanged lastCompletedInnerWorldChanged) {
        // Both ids are forwarded directly from the event, with no storage lookup.
        postIntegrationEvent(new HLastCompletedInnerWorldChanged(lastCompletedInnerWorldChanged.WorldId, lastCompletedInnerWorldChanged.InnerWorldId));
    }

    @Subscribe
    public void onLevelUpInitializedEvent(LevelUpInitializedEvent levelUpInitializedEvent) {
        // Carries no data and only announces that level-up has initialized.
        postIntegrationEvent(new HLevelUpInitializedEvent());
    }
}
