/*
 * Checks the bridge that turns SDK bus events into highway traffic. startWithBridge registers the
 * recorder, initializes the bridge before starting the highway, and reads the connect request and
 * the hw_init event, so each test sees only what follows. Tests seed KeyValueStorage and shared
 * preferences before start, post game events on the bus, and read the fastlane or metaAndState
 * requests that result. They also check the bus events the bridge posts. The last test covers the
 * helpers that convert between nested hashes and JSON.
 */
package com.dralatec.highway.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dralatec.BusProvider;
import com.dralatec.TestSupport;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.events.GrowHighwayShutdownEvent;
import com.dralatec.highway.events.intg.HighwayIntegrationEvent;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends TestSupport {

    public static class Recorder {
        public final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe public void on(HighwaySentMetaEvent e) { events.add(e); }
        @Subscribe public void on(GrowHighwayShutdownEvent e) { events.add(e); }
        @Subscribe public void on(HighwayIntegrationEvent e) { events.add(e); }
    }

    /**
     * A new recorder for each test instance, registered on the bus only inside startWithBridge.
     */
    private final Recorder recorder = new Recorder();

    /** The game's start with the bridge; returns the connect request, its hw_init event read. */
    private JSONObject startWithBridge() throws Exception {
        BusProvider.getInstance().register(recorder);
        // Done ahead of startHighway, whose connect request carries the integration versions
        // checked in the first test.
        GrowHighwayBridge.getInstance().initialize(false);
        startHighway();
        JSONObject connect = next("/connect");
        assertEquals("hw_init", next("/fastlane").getString("name"));
        return connect;
    }

    /**
     * Every bridge event must carry integration "dralatec" in extra; returns extra for the field
     * checks.
     */
    private static JSONObject extraOf(JSONObject event, String name) throws Exception {
        assertEquals(name, event.getString("name"));
        assertEquals("dralatec", event.getJSONObject("extra").getString("integration"));
        return event.getJSONObject("extra");
    }

    @Test
    public void rewardEventsReachFastlaneWithStoredCountersAndVersionsReachConnect() throws Exception {
        // Counters are stored as strings before start; the reward-given event must report them as
        // numbers.
        KeyValueStorage.setValue("dralatec.rewards.gem.lastGiven", "1700000000000");
        KeyValueStorage.setValue("dralatec.rewards.gem.timesGiven", "3");
        KeyValueStorage.setValue("dralatec.rewards.gem.seqIdx", "2");
        JSONObject versions = startWithBridge().getJSONObject("extraInfo").getJSONObject("integrationVersions");
        assertEquals("1", versions.getString("dralatec.cv"));
        assertEquals("1", versions.getString("dralatec.pr"));
        assertEquals("1", versions.getString("dralatec.lv"));
        // The cv, pr and lv integrations report version 1, and st is absent.
        assertFalse(versions.has("dralatec.st"));

        // Posting on the bus is enough for the bridge to send a cv_reward_given fastlane event
        // with the stored counters.
        BusProvider.getInstance().post(new RewardGivenEvent("gem"));
        JSONObject given = extraOf(next("/fastlane"), "cv_reward_given");
        assertEquals("gem", given.getString("rewardId"));
        assertEquals(1700000000000L, given.getLong("lastGivenTimeMillis"));
        assertEquals(3, given.getInt("timesGiven"));
        assertEquals(2, given.getInt("lastSeqIdxGiven"));
        BusProvider.getInstance().post(new RewardTakenEvent("gem"));
        assertEquals("gem", extraOf(next("/fastlane"), "cv_reward_taken").getString("rewardId"));
    }

    @Test
    public void levelEventsReachFastlaneWithStoredValues() throws Exception {
        // Per-level values stored as strings are read back as a boolean and as numbers in
        // lv_level_ended.
        KeyValueStorage.setValue("dralatec.levelup.worlds.level1.completed", "true");
        KeyValueStorage.setValue("dralatec.levelup.levels.level1.timesPlayed", "4");
        KeyValueStorage.setValue("dralatec.levelup.levels.level1.timesStarted", "5");
        KeyValueStorage.setValue("dralatec.levelup.levels.level1.lastDuration", "3000");
        KeyValueStorage.setValue("dralatec.levelup.levels.level1.fastest", "2000");
        KeyValueStorage.setValue("dralatec.levelup.levels.level1.slowest", "9000");
        startWithBridge();

        BusProvider.getInstance().post(new LevelEndedEvent("level1"));
        JSONObject ended = extraOf(next("/fastlane"), "lv_level_ended");
        assertEquals("level1", ended.getString("levelId"));
        assertTrue(ended.getBoolean("completed"));
        assertEquals(4, ended.getInt("timesPlayed"));
        assertEquals(5, ended.getInt("timesStarted"));
        // The stored lastDuration, fastest and slowest values appear under keys ending in
        // DurationMillis.
        assertEquals(3000, ended.getLong("lastDurationMillis"));
        assertEquals(2000, ended.getLong("fastestDurationMillis"));
        assertEquals(9000, ended.getLong("slowestDurationMillis"));
    }

    @Test
    public void neededLevelModelIsSentOnceThenSentMetaIsPosted() throws Exception {
        KeyValueStorage.setValue("dralatec.levelup.model", "{\"worlds\":{\"w1\":{}}}");
        // Together with the stored model, this flag in store.prefs is expected to be cleared once
        // the model has gone out.
        context().getSharedPreferences("store.prefs", Context.MODE_PRIVATE).edit().putBoolean("com.dralatec.HWMetaLevelUp", true).commit();
        // The connect answer lists levelupModel as needed, so the bridge posts the stored model to
        // metaAndState.
        reply("/connect", 200, "{\"uid\":\"uid-1\",\"deviceOnly\":true,\"needed\":[\"levelupModel\"]}");
        startWithBridge();

        JSONObject meta = next("/metaAndState");
        assertTrue(meta.getJSONObject("levelupModel").getJSONObject("worlds").has("w1"));
        assertEquals("uid-1", meta.getString("uid"));
        await("sent meta", () -> recorder.events.stream().anyMatch(e -> e instanceof HighwaySentMetaEvent));
        // After the sent-meta event the flag reads false; the default of true makes a missing key
        // fail the check too.
        assertFalse(context().getSharedPreferences("store.prefs", Context.MODE_PRIVATE).getBoolean("com.dralatec.HWMetaLevelUp", true));
        // A further 300 ms shows that no second metaAndState request follows.
        Thread.sleep(300);
        assertEquals(0, pending("/metaAndState"));
    }

    @Test
    public void highwayShutdownStopsTheBridge() throws Exception {
        // Nothing is needed by the default connect answer, so the sent-meta event comes without
        // any metaAndState request.
        startWithBridge();
        // nothing pending: sent-meta is posted at once
        await("sent meta", () -> recorder.events.stream().anyMatch(e -> e instanceof HighwaySentMetaEvent));
        assertEquals(0, pending("/metaAndState"));

        // A 401 on fastlane, not only on connect, ends in a shutdown event.
        reply("/fastlane", 401, "{}");
        DralatecHighway.getInstance().sendEvent("any", null);
        next("/fastlane");
        await("shutdown", () -> recorder.events.stream().anyMatch(e -> e instanceof GrowHighwayShutdownEvent));

        // After shutdown, a level event neither adds a recorded bus event nor sends fastlane
        // traffic.
        int before = recorder.events.size();
        BusProvider.getInstance().post(new LevelEndedEvent("level1"));
        Thread.sleep(300);
        assertEquals(before, recorder.events.size());
        assertEquals(0, pending("/fastlane"));
    }

    @Test
    public void hashAndJsonConvertBackAndForthLeavingOutNonObjects() throws Exception {
        // "plain" is a number, not an object, so hashFromJSON leaves it out and only one entry
        // remains.
        JSONObject json = new JSONObject("{\"gem\":{\"balance\":5,\"name\":\"Gem\"},\"plain\":7}");
        HashMap<String, HashMap<String, Object>> hash = HighwayBridgeUtils.hashFromJSON(json);
        assertEquals(1, hash.size());
        // The boxed 5 is an Integer, so the parsed JSON value must also be an Integer for equals
        // to match.
        assertEquals(5, hash.get("gem").get("balance"));
        JSONObject back = HighwayBridgeUtils.jsonFromHash(hash);
        assertEquals("Gem", back.getJSONObject("gem").getString("name"));
        assertFalse(back.has("plain"));
    }
}
