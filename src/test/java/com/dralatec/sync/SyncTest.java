/*
 * Exercises meta-data and state sync against the scripted hotlanes endpoints. startSync registers
 * the recorder, starts the highway and waits for its uid before initializing sync, so each request
 * can be checked for uid-1. liveEventsWaitUntilSyncedThenGoLive initializes sync before start
 * instead. Recorder keeps the sync bus events, and awaitEvent returns the first one of a type once
 * it arrives. Private state such as stateSynced and syncing is read by reflection to tell when an
 * operation has ended before the next one begins.
 */
package com.dralatec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.dralatec.BusProvider;
import com.dralatec.TestSupport;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.sync.events.MetaDataSyncFailedEvent;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.MetaDataSyncStartedEvent;
import com.dralatec.sync.events.StateResetFailedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends TestSupport {

    public static class Recorder {
        public final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe public void on(MetaDataSyncStartedEvent e) { events.add(e); }
        @Subscribe public void on(MetaDataSyncFinishedEvent e) { events.add(e); }
        @Subscribe public void on(MetaDataSyncFailedEvent e) { events.add(e); }
        @Subscribe public void on(StateSyncStartedEvent e) { events.add(e); }
        @Subscribe public void on(StateSyncFinishedEvent e) { events.add(e); }
        @Subscribe public void on(StateSyncFailedEvent e) { events.add(e); }
        @Subscribe public void on(StateResetStartedEvent e) { events.add(e); }
        @Subscribe public void on(StateResetFailedEvent e) { events.add(e); }

        /**
         * The cast holds because only instances of type pass the filter; events stay recorded
         * until clear, so a later wait returns the oldest match, which is why the list is cleared
         * before a repeat.
         */
        @SuppressWarnings("unchecked")
        <T> T awaitEvent(Class<T> type) throws Exception {
            await(type.getSimpleName(), () -> events.stream().anyMatch(type::isInstance));
            return (T) events.stream().filter(type::isInstance).findFirst().get();
        }
    }

    private final Recorder recorder = new Recorder();

    /** The finished event is posted before the syncer marks the state synced and frees itself. */
    private static void awaitSynced() throws Exception {
        Field synced = StateSyncer.class.getDeclaredField("stateSynced");
        synced.setAccessible(true);
        // stateSynced is private and read by reflection; operationRunning must also be false
        // before another operation can start.
        await("synced", () -> synced.getBoolean(StateSyncer.getInstance()) && !StateSyncer.getInstance().operationRunning);
    }

    /** The game's start: highway connected, then sync initialized. */
    private void startSync(boolean metaData, boolean state) throws Exception {
        BusProvider.getInstance().register(recorder);
        DralatecHighway highway = startHighway();
        next("/connect");
        // Sync is initialized only after the highway has a uid, so its first request already
        // carries uid-1.
        await("connected", () -> highway.getDralatecUID() != null);
        DralatecSync.getInstance().initialize(metaData, state);
    }

    @Test
    public void metaDataSyncAppliesTheServersConfigThenStateSyncFollows() throws Exception {
        // The server's config component must be stored under dralatec.sync.config and reported as
        // the one changed component.
        reply("/services/hotlanes/meta", 200, "{\"config\":{\"speed\":2}}");
        startSync(true, true);

        JSONObject request = next("/services/hotlanes/meta");
        assertEquals("uid-1", request.getString("uid"));
        recorder.awaitEvent(MetaDataSyncStartedEvent.class);
        assertEquals(List.of("config"), recorder.awaitEvent(MetaDataSyncFinishedEvent.class).MetaDataChangedComponents);
        assertEquals("{\"speed\":2}", KeyValueStorage.getValue("dralatec.sync.config"));
        // With both enabled, state sync also connects.
        next("/services/hotlanes/state/connect");

        // the same config again changes nothing
        Field syncing = MetaDataSyncer.class.getDeclaredField("syncing");
        syncing.setAccessible(true);
        // Waits for the first meta sync to clear its syncing flag, then clears old events so
        // awaitEvent finds the new finished event.
        await("meta-data sync done", () -> !syncing.getBoolean(MetaDataSyncer.getInstance()));
        recorder.events.clear();
        MetaDataSyncer.getInstance().startSync();
        next("/services/hotlanes/meta");
        // The same config a second time reports no changed components.
        assertTrue(recorder.awaitEvent(MetaDataSyncFinishedEvent.class).MetaDataChangedComponents.isEmpty());
    }

    @Test
    public void forbiddenMetaDataSyncShutsItDownAndStateSyncGoesOn() throws Exception {
        // A 403 on meta is reported as SERVER_ERROR and leaves meta sync unavailable, while state
        // sync still connects.
        reply("/services/hotlanes/meta", 403, "{}");
        startSync(true, true);

        next("/services/hotlanes/meta");
        assertEquals(MetaDataSyncErrorCode.SERVER_ERROR, recorder.awaitEvent(MetaDataSyncFailedEvent.class).ErrorCode);
        assertEquals("uid-1", next("/services/hotlanes/state/connect").getString("uid"));
        assertFalse(DralatecSync.getInstance().isMetaDataSyncAvailable());
    }

    @Test
    public void stateSyncConnectsTouchesStopsAndFollowsUidChanges() throws Exception {
        reply("/services/hotlanes/state/connect", 200, "{\"state\":{},\"needed\":[],\"aliveTimeout\":30}");
        startSync(false, true);

        assertEquals("uid-1", next("/services/hotlanes/state/connect").getString("uid"));
        recorder.awaitEvent(StateSyncStartedEvent.class);
        recorder.awaitEvent(StateSyncFinishedEvent.class);
        // Idling the main looper for 30 seconds, the aliveTimeout given in the connect answer,
        // brings the state touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("uid-1", next("/services/hotlanes/state/touch").getString("uid"));

        // Leaving the foreground sends state/stop with the uid.
        activity.stop();
        assertEquals("uid-1", next("/services/hotlanes/state/stop").getString("uid"));

        // back in the foreground the highway gives a new (social) uid: its state is synced
        reply("/connect", 200, "{\"uid\":\"uid-2\",\"deviceOnly\":false,\"needed\":[]}");
        // Returning to the foreground reconnects the highway, which now answers uid-2, and state
        // sync connects again for that uid.
        activity.start();
        assertEquals("uid-2", next("/services/hotlanes/state/connect").getString("uid"));
    }

    @Test
    public void liveEventsWaitUntilSyncedThenGoLive() throws Exception {
        BusProvider.getInstance().register(recorder);
        DralatecHighway highway = DralatecHighway.getInstance();
        highway.initialize("game-key", "game-secret");
        DralatecSync.getInstance().initialize(false, true);

        // Before the highway starts, the live event is cached under SYNCLiveEvents and nothing is
        // sent.
        DralatecSync.getInstance().sendStateSyncEvent("early", new JSONObject());
        await("cached", () -> cachedEvents("SYNCLiveEvents") == 1);
        assertEquals(0, pending("/services/hotlanes/state/live"));

        highway.start();
        next("/services/hotlanes/state/connect");
        recorder.awaitEvent(StateSyncFinishedEvent.class);
        awaitSynced();
        // Once synced, the event goes straight to state/live with its data under extra.
        DralatecSync.getInstance().sendStateSyncEvent("coins_changed", new JSONObject().put("coins", 5));
        JSONObject live = next("/services/hotlanes/state/live");
        assertEquals("coins_changed", live.getString("name"));
        assertEquals(5, live.getJSONObject("extra").getInt("coins"));
        assertEquals("uid-1", live.getString("uid"));

        // refused while the user is connected elsewhere: the event waits in the cache
        reply("/connect", 500, "{}");
        reply("/services/hotlanes/state/live", 409, "{}");
        DralatecSync.getInstance().sendStateSyncEvent("refused", new JSONObject());
        next("/services/hotlanes/state/live");
        await("refused cached", () -> cachedEvents("SYNCLiveEvents") == 1);
    }

    @Test
    public void resetPostsToTheServerAndReportsItsFailure() throws Exception {
        startSync(false, true);
        recorder.awaitEvent(StateSyncFinishedEvent.class);
        awaitSynced();

        // A reset posts StateResetStartedEvent and then requests state/reset with the uid.
        DralatecSync.getInstance().resetState();
        recorder.awaitEvent(StateResetStartedEvent.class);
        assertEquals("uid-1", next("/services/hotlanes/state/reset").getString("uid"));

        reply("/services/hotlanes/state/reset", 500, "{}");
        // The first reset must end before the second, which gets 500 and reports SERVER_ERROR.
        await("reset done", () -> !StateSyncer.getInstance().operationRunning);
        DralatecSync.getInstance().resetState();
        next("/services/hotlanes/state/reset");
        assertEquals(StateSyncErrorCode.SERVER_ERROR, recorder.awaitEvent(StateResetFailedEvent.class).ErrorCode);
    }

    @Test
    public void forbiddenStateConnectShutsStateSyncDown() throws Exception {
        // A 403 on state connect gives a SERVER_ERROR failure, then state sync turns unavailable.
        reply("/services/hotlanes/state/connect", 403, "{}");
        startSync(false, true);
        next("/services/hotlanes/state/connect");
        assertEquals(StateSyncErrorCode.SERVER_ERROR, recorder.awaitEvent(StateSyncFailedEvent.class).ErrorCode);
        await("shut down", () -> !DralatecSync.getInstance().isStateSyncAvailable());

        // Both the DralatecSync entry point and the syncer itself are tried after shutdown;
        // neither sends live traffic.
        DralatecSync.getInstance().sendStateSyncEvent("late", new JSONObject());
        StateSyncer.getInstance().sendEvent("late", new JSONObject());
        Thread.sleep(300);
        assertEquals(0, pending("/services/hotlanes/state/live"));
    }

    @Test
    public void userConnectedElsewhereLogsOutOfAllProviders() throws Exception {
        // A 409 on state connect is reported as USER_ALREADY_CONNECTED, then pr_logout_finished
        // and a new highway connect are expected.
        reply("/services/hotlanes/state/connect", 409, "{}");
        startSync(false, true);
        next("/services/hotlanes/state/connect");
        assertEquals(StateSyncErrorCode.USER_ALREADY_CONNECTED, recorder.awaitEvent(StateSyncFailedEvent.class).ErrorCode);

        JSONObject event;
        // Skips other fastlane events; if pr_logout_finished never comes, next fails after 10
        // seconds.
        do {
            event = next("/fastlane");
        } while (!event.getString("name").equals("pr_logout_finished"));
        next("/connect");
    }
}
