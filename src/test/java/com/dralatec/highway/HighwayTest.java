/*
 * Drives the highway client end to end against the scripted server. The tests cover the connect
 * payload and uid handling, the persistent event cache and its send order, and meta-data posting
 * with callbacks. They also cover the alive and stop-duration requests that follow the foreground
 * and the network, and shutdown on 401. Each test scripts replies, acts on the SDK or the
 * activity, then reads the server's request queues, or uses await for results that arrive on other
 * threads. Recorder collects the three subscribed bus event types in arrival order for the
 * assertions.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dralatec.BusProvider;
import com.dralatec.TestSupport;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.events.GrowHighwayShutdownEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.highway.events.ProcessServerNeededMetaEvent;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HighwayTest extends TestSupport {

    public static class Recorder {
        /**
         * A copy-on-write list, because events are added on posting threads while the test thread
         * reads them.
         */
        public final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe public void on(HighwayUidChangedEvent e) { events.add(e); }
        @Subscribe public void on(ProcessServerNeededMetaEvent e) { events.add(e); }
        @Subscribe public void on(GrowHighwayShutdownEvent e) { events.add(e); }
    }

    /**
     * For steps where the event must land in the cache and not go out: it waits until HWEvents
     * holds exactly the given count.
     */
    private static void sendAndWaitCached(String name, int cached) throws Exception {
        DralatecHighway.getInstance().sendEvent(name, new JSONObject().put("n", name));
        await(name + " cached", () -> cachedEvents("HWEvents") == cached);
    }

    @Test
    public void connectStoresUidAndHandsNeededDataToComponents() throws Exception {
        // A uid stored by an earlier run must be sent in connect before the server answers with a
        // new one.
        KeyValueStorage.setValue("dralatec.highway.uid", "old-uid");
        GrowIntegrationVersions.addIntegration("dralatec.cv", "1");
        // With deviceOnly false the client ends up with the SOCIAL uid type awaited below, and the
        // needed list reaches the bus as a ProcessServerNeededMetaEvent.
        reply("/connect", 200, "{\"uid\":\"uid-7\",\"deviceOnly\":false,\"needed\":[\"levelupModel\"]}");
        Recorder recorder = new Recorder();
        BusProvider.getInstance().register(recorder);

        DralatecHighway highway = startHighway();

        JSONObject connect = next("/connect");
        assertEquals("old-uid", connect.getString("uid"));
        assertEquals("game-key", connect.getString("gameKey"));
        assertEquals("device-1", connect.getString("deviceId"));
        JSONObject extra = connect.getJSONObject("extraInfo");
        assertEquals("1", extra.getJSONObject("integrationVersions").getString("dralatec.cv"));
        assertFalse(extra.getBoolean("socialConnect"));
        assertTrue(extra.has("deviceModel"));

        // Polled because the connect answer is handled off the test thread.
        await("uid type", () -> highway.getUIDType() == UIDType.SOCIAL);
        assertEquals("uid-7", highway.getDralatecUID());
        // Exactly two events, in order: the uid change first, then the needed data whose first
        // entry is levelupModel.
        await("needed data", () -> recorder.events.size() == 2);
        assertTrue(recorder.events.get(0) instanceof HighwayUidChangedEvent);
        assertEquals("levelupModel", ((ProcessServerNeededMetaEvent) recorder.events.get(1)).getNeededData().getString(0));

        // a restart keeps the uid
        highway.stopImAliveNagger();
        // Dropping the singleton makes getInstance build a new client, which must read uid-7 back
        // from storage.
        setStatic(DralatecHighway.class, "instance", null);
        assertEquals("uid-7", DralatecHighway.getInstance().getDralatecUID());
    }

    @Test
    public void eventsWaitInTheCacheUntilConnectedAndAreSentOldestFirst() throws Exception {
        // Offline and with connect failing, hw_init from initialize and every event sent
        // afterwards must stay in the cache.
        setNetwork(false);
        reply("/connect", 500, "{}");
        DralatecHighway highway = DralatecHighway.getInstance();
        highway.initialize("game-key", "game-secret");
        // initialize alone queues an hw_init event, so the cache starts at one before "first"
        // makes it two.
        await("hw_init cached", () -> cachedEvents("HWEvents") == 1);
        sendAndWaitCached("first", 2);
        highway.start();
        // start still makes a connect request; the 500 leaves the client unconnected, so "second"
        // is cached too, making three.
        next("/connect");
        sendAndWaitCached("second", 3);

        // the server answers again: all go out in order, with the uid the connect gave
        setNetwork(true);
        reply("/connect", 200, CONNECT_OK);
        // Stopping and starting the activity leaves and re-enters the foreground, which brings the
        // reconnect.
        activity.stop();
        activity.start();
        // Sent in insertion order, hw_init, first, second, each stamped with the uid-1 from
        // CONNECT_OK.
        for (String name : new String[] {"hw_init", "first", "second"}) {
            JSONObject event = next("/fastlane");
            assertEquals(name, event.getString("name"));
            assertEquals("uid-1", event.getString("uid"));
        }
        await("cache emptied", () -> cachedEvents("HWEvents") == 0);

        // connected: sent at once; a failed send keeps the event for the next send
        highway.sendEvent("third", null);
        assertEquals("third", next("/fastlane").getString("name"));
        // With fastlane now answering 500, "fourth" fails and stays in the cache as its only
        // entry.
        reply("/fastlane", 500, "{}");
        sendAndWaitCached("fourth", 1);
        // Reads fourth's failed request; once 200 is back, sending "fifth" sends the cached
        // "fourth" ahead of it.
        next("/fastlane");
        reply("/fastlane", 200, "{}");
        highway.sendEvent("fifth", null);
        assertEquals("fourth", next("/fastlane").getString("name"));
        assertEquals("fifth", next("/fastlane").getString("name"));
        await("cache emptied", () -> cachedEvents("HWEvents") == 0);
    }

    @Test
    public void metaDataIsMergedIntoThePayloadAndAnswersReachTheCallback() throws Exception {
        DralatecHighway highway = startHighway();
        await("connected", () -> highway.getDralatecUID() != null);
        Thread.sleep(200);
        List<String> results = new CopyOnWriteArrayList<>();
        DralatecHighway.MetaDataCallback callback = new DralatecHighway.MetaDataCallback() {
            @Override public void onSuccess() { results.add("success"); }
            @Override public void onFailure() { results.add("failure"); }
        };

        // The given object is merged into the request next to uid and gameKey; the 200 reply calls
        // onSuccess.
        highway.sendMetaData(new JSONObject().put("levelupModel", new JSONObject().put("worlds", 3)), callback);
        JSONObject meta = next("/metaAndState");
        assertEquals(3, meta.getJSONObject("levelupModel").getInt("worlds"));
        assertEquals("uid-1", meta.getString("uid"));
        assertEquals("game-key", meta.getString("gameKey"));
        await("success", () -> results.contains("success"));

        // With /metaAndState answering 500, the same callback gets onFailure, even for an empty
        // payload.
        reply("/metaAndState", 500, "{}");
        highway.sendMetaData(new JSONObject(), callback);
        await("failure", () -> results.contains("failure"));
    }

    @Test
    public void sessionFollowsTheAppAndTheNetwork() throws Exception {
        DralatecHighway highway = startHighway();
        next("/connect");
        assertEquals("hw_init", next("/fastlane").getString("name"));
        // The time is taken just before waiting for the first touch, so the check below means the
        // second touch came at least 4 seconds after that point.
        long firstTouch = System.currentTimeMillis();
        assertEquals("uid-1", next("/aliveTouch").getString("uid"));
        next("/aliveTouch");
        assertTrue(System.currentTimeMillis() - firstTouch >= 4000);

        // the last activity stops: one stop-duration, no more touches
        activity.stop();
        // Leaving the foreground sends one stopDuration carrying the uid.
        assertEquals("uid-1", next("/stopDuration").getString("uid"));
        Thread.sleep(500);
        // The touch count is sampled after a short settle and must not grow over the next 5
        // seconds, longer than the spacing seen above; no second stopDuration may arrive either.
        int touches = pending("/aliveTouch");
        Thread.sleep(5000);
        assertEquals(touches, pending("/aliveTouch"));
        assertEquals(0, pending("/stopDuration"));

        // the first activity starts: reconnect
        activity.start();
        // Returning to the foreground makes a new connect.
        next("/connect");
        await("connected", () -> highway.getDralatecUID() != null);
        Thread.sleep(200);

        // network down: events wait; network up: reconnect and send them
        setNetwork(false);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, which Robolectric runs only when idled,
        // so the receiver sees the change before the next step.
        ShadowLooper.idleMainLooper();
        // With no network the event is cached as the only entry, and fastlane gets nothing.
        sendAndWaitCached("offline", 1);
        assertEquals(0, pending("/fastlane"));
        setNetwork(true);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // With the network back, a new connect comes first and the cached event follows it.
        next("/connect");
        assertEquals("offline", next("/fastlane").getString("name"));
    }

    @Test
    public void unauthorizedShutsTheClientDown() throws Exception {
        // A 401 on connect ends in a single GrowHighwayShutdownEvent on the bus.
        reply("/connect", 401, "{}");
        Recorder recorder = new Recorder();
        BusProvider.getInstance().register(recorder);
        startHighway();
        next("/connect");
        await("shutdown", () -> recorder.events.size() == 1);
        assertTrue(recorder.events.get(0) instanceof GrowHighwayShutdownEvent);

        // no reconnect, nothing more cached (hw_init was before), and the foreground no longer reconnects
        DralatecHighway.getInstance().sendEvent("late", null);
        activity.stop();
        activity.start();
        // During 2.5 seconds, covering the return to the foreground, no new connect may arrive.
        Thread.sleep(2500);
        assertEquals(0, pending("/connect"));
        // Still only the hw_init cached by initialize; "late" was not added after the shutdown.
        assertEquals(1, cachedEvents("HWEvents"));
    }

    @Test
    public void eventCacheKeepsOrderAcrossRestartsAndRemovesById() throws Exception {
        // The cache persists under its name, so a second instance with the same name and prefix
        // sees what the first one added.
        EventCache cache = new EventCache("TestEvents", "t.");
        JSONObject first = cache.createEvent(new JSONObject().put("name", "first"));
        JSONObject second = cache.createEvent(new JSONObject().put("name", "second"));
        cache.add(first);
        cache.add(second);

        EventCache restarted = new EventCache("TestEvents", "t.");
        // getNextEvent returns the oldest entry; createEvent wraps the given data under postData.
        assertEquals("first", restarted.getNextEvent().getJSONObject("postData").getString("name"));
        // A parsed copy is removed, not the same object, so removal does not depend on object
        // identity.
        restarted.remove(new JSONObject(first.toString()));
        assertEquals("second", restarted.getNextEvent().getJSONObject("postData").getString("name"));
        restarted.remove(second);
        assertTrue(restarted.isEmpty());
        // An empty cache gives null rather than throwing.
        assertNull(restarted.getNextEvent());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUidTypeValueIsRejected() {
        // A value with no matching UIDType constant throws IllegalArgumentException.
        UIDType.fromValue(7);
    }
}
