/*
 * A Robolectric test that drives the SDK end to end and prints each answer. It fakes a device with
 * an id, a connected Wi-Fi network and a started activity, seeds the stored module state, and then
 * starts the highway, the bridge and sync. It then sends events and queries friends' states.
 * Printer and this class are registered on the shared bus before anything starts, so events posted
 * during start-up are not missed. The test thread and the bus handlers share only friendsQueried,
 * which waitFor polls.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.dralatec.BusProvider;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.UIDType;
import com.dralatec.highway.bridge.GrowHighwayBridge;
import com.dralatec.highway.bridge.HighwaySentMetaEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.levelup.events.LastCompletedInnerWorldChanged;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.ScoreRecordChangedEvent;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.query.DralatecQuery;
import com.dralatec.query.FriendState;
import com.dralatec.query.events.QueryFriendsStatesFinishedEvent;
import com.dralatec.sync.DralatecSync;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The example: a game's part, run under Robolectric (the Android host) against the highway
 * server at dralatec.highway.url (the stand-in in stubs/server). It prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Written by onFriendsStates, possibly on the thread that posts the event, and read by the
     * polling loop in run; volatile makes that write visible to the loop.
     */
    private volatile boolean friendsQueried = false;

    /**
     * Registered on its own so that every highway and sync event is printed as it arrives, on
     * whichever thread posts it.
     */
    public static class Printer {
        @Subscribe public void on(HighwayUidChangedEvent e) {
            // Reads the uid and its type from the highway at the moment the event is handled, not
            // from the event, which carries no data.
            print("highway uid: " + DralatecHighway.getInstance().getDralatecUID() + " (" + DralatecHighway.getInstance().getUIDType() + ")");
        }
        @Subscribe public void on(HighwaySentMetaEvent e) { print("level model sent to the highway"); }
        @Subscribe public void on(MetaDataSyncFinishedEvent e) { print("meta-data synced, changed: " + e.MetaDataChangedComponents); }
        @Subscribe public void on(StateSyncFinishedEvent e) { print("state synced, changed: " + e.ChangedComponents); }
    }

    @Test
    public void run() throws Exception {
        // the device: an id, the network up, the game's activity in the foreground
        Context context = RuntimeEnvironment.getApplication();
        // HighwayRequests.getDeviceId reads this value into the deviceId of every request payload.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // setup() takes the activity through create, start and resume, so anything that follows
        // activity lifecycle callbacks sees the app in the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        BusProvider.getInstance().register(new Printer());
        // Needed so that onFriendsStates receives the result of the friends query below.
        BusProvider.getInstance().register(this);

        // what the game's LevelUp module keeps: its model, waiting to be sent, and its progress
        KeyValueStorage.setValue("dralatec.levelup.model", "{\"worlds\":{\"world1\":{\"levels\":3}}}");
        context.getSharedPreferences("store.prefs", Context.MODE_PRIVATE).edit().putBoolean("com.dralatec.HWMetaLevelUp", true).commit();
        KeyValueStorage.setValue("dralatec.levelup.scores.score1.record", "4200");
        KeyValueStorage.setValue("dralatec.levelup.levels.world1_level2.timesPlayed", "1");
        // RewardStorage.getTimesGiven("gem") reads this key and returns 1.
        KeyValueStorage.setValue("dralatec.rewards.gem.timesGiven", "1");

        DralatecHighway highway = DralatecHighway.getInstance();
        // Both values must be non-empty, because HighwayConfig.isInitialized checks the two of
        // them.
        highway.initialize("example-game", "example-secret");
        highway.start();
        GrowHighwayBridge.getInstance().initialize(false);
        DralatecSync.getInstance().initialize(true, true);
        // Nothing is sent until the highway holds a uid; waitFor gives up after about ten seconds.
        waitFor(() -> highway.getDralatecUID() != null);

        highway.sendEvent("game_started", new JSONObject().put("mode", "story"));
        // the player signs in (the game's sign-in module tells the highway)
        highway.sendEvent("pr_login_finished", new JSONObject().put("provider", IProvider.Provider.FACEBOOK.getValue()).put("profileId", "player-1"));
        // The login event alone does not change the uid type, so the test waits until the highway
        // reports SOCIAL.
        waitFor(() -> highway.getUIDType() == UIDType.SOCIAL);

        // These are posted on the shared bus, so only listeners that are already registered
        // receive them.
        BusProvider.getInstance().post(new RewardGivenEvent("gem"));
        BusProvider.getInstance().post(new LevelEndedEvent("world1_level2"));
        BusProvider.getInstance().post(new LastCompletedInnerWorldChanged("world1", "world1_level2"));
        BusProvider.getInstance().post(new ScoreRecordChangedEvent("score1"));
        DralatecSync.getInstance().sendStateSyncEvent("coins_changed", new JSONObject().put("coins", 120));
        // Nothing signals that the background requests are done, so a fixed pause lets them finish
        // before the query.
        Thread.sleep(1500);

        // The result comes back as QueryFriendsStatesFinishedEvent and is handled by
        // onFriendsStates.
        DralatecQuery.getInstance().queryFriendsStates(IProvider.Provider.FACEBOOK.getValue(), List.of("player-1", "player-2"));
        waitFor(() -> friendsQueried);

        com.dralatec.highway.unity.GrowInsights.initGrowInsights();
        Thread.sleep(1500);
        print("user insights: " + com.dralatec.highway.unity.GrowInsights.getUserInsights());
        // Prints "null" when sync has stored no config under this key.
        print("config from the server: " + KeyValueStorage.getValue(DralatecSync.SYNC_DB_KEY_PREFIX + "config"));
    }

    @Subscribe
    public void onFriendsStates(QueryFriendsStatesFinishedEvent event) {
        // Prints one line per returned friend; an empty list prints only the count.
        for (FriendState friend : event.FriendsStates) {
            print("friend " + friend.ProfileId + ": worlds " + friend.LastCompletedWorlds + ", records " + friend.Records);
        }
        print(event.FriendsStates.size() + " friends' states");
        // Set last, so that waitFor returns only after every line has been printed.
        friendsQueried = true;
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), then checks once more and fails if
     * the condition is still false. For example, a condition that turns true on the third check
     * returns after about 200 ms. Exceptions thrown by the condition pass straight through.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        if (!condition.call()) {
            throw new AssertionError("the server did not answer in time");
        }
    }
}
