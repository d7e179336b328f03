/*
 * Robolectric tests that drive the query, profile and insights modules against the scripted server
 * from TestSupport. reply queues a canned status and body for a path, next returns the JSON body
 * of the next request sent to that path, and await polls a condition until it holds. A Recorder
 * registered on the bus collects the query and insights events in the order they arrive, so tests
 * can check both counts and order.
 */
package com.dralatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.UIDType;
import com.dralatec.highway.unity.GrowInsights;
import com.dralatec.insights.events.InsightsInitialized;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.query.DralatecQuery;
import com.dralatec.query.FriendState;
import com.dralatec.query.events.QueryFriendsStatesFailedEvent;
import com.dralatec.query.events.QueryFriendsStatesFinishedEvent;
import com.dralatec.query.events.QueryFriendsStatesStartedEvent;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryProfileInsightsTest extends TestSupport {

    /**
     * await reads this list while bus events may still be added to it, and a copy-on-write list
     * keeps that iteration from failing.
     */
    public static class Recorder {
        public final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe public void on(QueryFriendsStatesStartedEvent e) { events.add(e); }
        @Subscribe public void on(QueryFriendsStatesFinishedEvent e) { events.add(e); }
        @Subscribe public void on(QueryFriendsStatesFailedEvent e) { events.add(e); }
        @Subscribe public void on(InsightsInitialized e) { events.add(e); }

        /**
         * isInstance counts subclasses of the given type too.
         */
        long count(Class<?> type) {
            return events.stream().filter(type::isInstance).count();
        }
    }

    private final Recorder recorder = new Recorder();

    /**
     * The recorder is registered before the highway starts, so no early event is missed. The
     * /connect request is taken first, and only then does the test wait until a uid type is set.
     */
    private DralatecHighway connected() throws Exception {
        BusProvider.getInstance().register(recorder);
        DralatecHighway highway = startHighway();
        next("/connect");
        await("connected", () -> highway.getUIDType() != null);
        return highway;
    }

    @Test
    public void friendsStatesQueryPostsTheServersStates() throws Exception {
        connected();
        // The reply is queued before the query is made. It holds one friend, f1, with w1's last
        // completed inner world and a "score" record of 12.5.
        reply("/services/query/friendsState", 200, "{\"providerId\":0,\"friendsStates\":[{\"profileId\":\"f1\","
                + "\"lastCompletedWorlds\":{\"w1\":\"w1_level3\"},\"records\":{\"score\":12.5}}]}");
        int facebook = IProvider.Provider.FACEBOOK.getValue();

        // The request carries FACEBOOK's numeric value 0, the ids in the order given (so index 1
        // is "f2"), and the connected uid.
        assertTrue(DralatecQuery.getInstance().queryFriendsStates(facebook, List.of("f1", "f2")));
        JSONObject request = next("/services/query/friendsState");
        assertEquals(facebook, request.getInt("providerId"));
        assertEquals("f2", request.getJSONArray("friendsIds").getString(1));
        assertEquals("uid-1", request.getString("uid"));
        await("finished", () -> recorder.count(QueryFriendsStatesFinishedEvent.class) == 1);
        // Checking indexes 0 and 1 requires the started event to come first and the finished event
        // right after it.
        assertTrue(recorder.events.get(0) instanceof QueryFriendsStatesStartedEvent);
        QueryFriendsStatesFinishedEvent finished = (QueryFriendsStatesFinishedEvent) recorder.events.get(1);
        FriendState friend = finished.FriendsStates.get(0);
        assertEquals("f1", friend.ProfileId);
        assertEquals("w1_level3", friend.LastCompletedWorlds.get("w1"));
        assertEquals(12.5, friend.Records.get("score"), 0);
    }

    @Test
    public void unknownProvidersFailuresAndForbiddenQueries() throws Exception {
        connected();
        // 99 matches no IProvider value, so the call returns false before any request is queued.
        assertFalse(DralatecQuery.getInstance().queryFriendsStates(99, List.of("f1")));

        reply("/services/query/friendsState", 500, "{}");
        // A 500 still returns true, because the call only reports that the query was sent; the
        // failure arrives afterwards as an event.
        assertTrue(DralatecQuery.getInstance().queryFriendsStates(0, List.of("f1")));
        await("failed", () -> recorder.count(QueryFriendsStatesFailedEvent.class) == 1);

        // a 403 disables every later query
        reply("/services/query/friendsState", 403, "{}");
        assertTrue(DralatecQuery.getInstance().queryFriendsStates(0, List.of("f1")));
        await("failed", () -> recorder.count(QueryFriendsStatesFailedEvent.class) == 2);
        // After the 403 failure, the call returns false at once.
        assertFalse(DralatecQuery.getInstance().queryFriendsStates(0, List.of("f1")));
    }

    @Test
    public void logoutDropsTheSocialUidAndReconnectsWithADeviceUid() throws Exception {
        // This is queued before connecting, so the first connect yields the social uid "social-1".
        reply("/connect", 200, "{\"uid\":\"social-1\",\"deviceOnly\":false,\"needed\":[]}");
        DralatecHighway highway = connected();
        assertEquals("hw_init", next("/fastlane").getString("name"));
        // Waiting for the "HWEvents" cache to empty makes sure hw_init has been sent before the
        // logout, so the next /fastlane request is the logout.
        await("cache emptied", () -> "[]".equals(KeyValueStorage.getValue("HWEvents")));
        reply("/connect", 200, "{\"uid\":\"device-uid\",\"deviceOnly\":true,\"needed\":[]}");

        // The logout event goes out under the old social uid. The highway then reconnects with the
        // second queued connect reply and becomes device-only.
        DralatecProfile.getInstance().logoutFromAllProviders();
        JSONObject logout = next("/fastlane");
        assertEquals("pr_logout_finished", logout.getString("name"));
        assertEquals("social-1", logout.getString("uid"));
        await("device uid", () -> highway.getUIDType() == UIDType.DEVICE_ONLY);
        assertEquals("device-uid", highway.getDralatecUID());
    }

    @Test
    public void unityInsightsAreRefreshedAndKept() throws Exception {
        connected();
        reply("/services/insights", 200, "{\"insights\":{\"events\":{\"lv_level_ended\":2}}}");
        // The Unity GrowInsights writes its callbacks to standard output as "UnitySendMessage"
        // lines, so stdout is captured here and restored in the finally block.
        ByteArrayOutputStream unity = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(unity, true));
        try {
            GrowInsights.initGrowInsights();
            assertEquals("uid-1", next("/services/insights").getString("uid"));
            await("refreshed", () -> unity.toString().contains("onInsightsRefreshFinished"));
            assertEquals(1, recorder.count(InsightsInitialized.class));
            // Initialized must be reported before the first refresh starts.
            assertTrue(unity.toString().startsWith("UnitySendMessage InsightsEvents.onGrowInsightsInitialized()\n"
                    + "UnitySendMessage InsightsEvents.onInsightsRefreshStarted()\n"));

            // kept across a restart
            setStatic(com.dralatec.highway.lite.insights.GrowInsights.class, "instance", null);
            assertEquals(2, new JSONObject(GrowInsights.getUserInsights()).getJSONObject("events").getInt("lv_level_ended"));

            // a new uid refreshes again; a server error is told to Unity
            reply("/services/insights", 500, "{}");
            // Stopping and starting the activity makes the highway connect again, and that
            // refreshes the insights. This time the queued 500 makes the refresh fail, which is
            // reported to Unity.
            activity.stop();
            activity.start();
            next("/services/insights");
            await("failed", () -> unity.toString().contains("onInsightsRefreshFailed"));
        } finally {
            System.setOut(out);
        }
    }
}
