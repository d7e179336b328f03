/*
 * Gives every Robolectric test a fresh SDK and a scripted local highway server. Before each test,
 * reflection nulls the static instance of each listed class and resets the foreground counter and
 * integration versions. The device gets an ANDROID_ID and an active Wi-Fi network, and a JDK
 * HttpServer on a free loopback port is started. Its URL is published through a system property
 * before the activity is set up. The server queues each JSON request body per path and answers
 * from a per-path reply table, so tests script answers with reply and read what the SDK sent with
 * next or pending. After each test the highway's timers are stopped and the server is shut down.
 */
package com.dralatec;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.GrowIntegrationVersions;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Base of the tests: a local highway server the test scripts and reads, a device with the network
 * up, and the SDK's singletons made new for every test.
 */
public abstract class TestSupport {
    /**
     * Default answer for /connect when no reply is scripted; the uid-1 that tests expect in later
     * requests comes from here.
     */
    protected static final String CONNECT_OK = "{\"uid\":\"uid-1\",\"deviceOnly\":true,\"needed\":[]}";

    /**
     * Bound to a new free loopback port in each setUpSdk and stopped in tearDownSdk.
     */
    protected HttpServer server;
    /** The game's activity, started: the app is in the foreground. */
    protected ActivityController<Activity> activity;
    /**
     * Requests received per path, oldest first; the server's handler thread writes them and the
     * test thread reads them, which is why a concurrent map and blocking queues are used.
     */
    private final Map<String, BlockingQueue<JSONObject>> requests = new ConcurrentHashMap<>();
    /**
     * Scripted answers per path as {status, body}; a path absent here gets 200 with CONNECT_OK on
     * /connect and {} everywhere else.
     */
    private final Map<String, String[]> replies = new ConcurrentHashMap<>();

    @Before
    public void setUpSdk() throws Exception {
        // Nulling each static instance field drops the singletons left by the previous test; a
        // name that is not a class with an "instance" field throws here and fails setup.
        for (String name : new String[] {"BusProvider", "highway.HighwayConfig", "highway.DralatecHighway", "sync.DralatecSync",
                "sync.MetaDataSyncer", "sync.StateSyncer", "query.DralatecQuery", "profile.DralatecProfile",
                "highway.bridge.GrowHighwayBridge", "highway.lite.insights.GrowInsights"}) {
            setStatic(Class.forName("com.dralatec." + name), "instance", null);
        }
        // The started-activity count goes back to zero, so the start of this test's activity is
        // counted from a clean state.
        setStatic(DralatecApp.ForegroundService.class, "startedActivities", 0);
        // A new empty map, so integration versions registered by an earlier test do not show up in
        // this test's connect requests.
        setStatic(GrowIntegrationVersions.class, "versions", new HashMap<String, String>());

        // A fixed device id, which HighwayTest expects as deviceId in the connect request.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        setNetwork(true);

        // Port 0 lets the OS pick a free port, which is read back below to build the highway URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            String path = exchange.getRequestURI().getPath();
            // Chosen before the body is parsed: the scripted reply for the path, or the default
            // for it.
            String[] reply = replies.getOrDefault(path, new String[] {"200", path.equals("/connect") ? CONNECT_OK : "{}"});
            try {
                // A body that is not a JSON object throws here, including an empty body, so it is
                // answered 400 and never queued.
                requests.computeIfAbsent(path, p -> new LinkedBlockingQueue<>()).add(new JSONObject(body.toString("UTF-8")));
            } catch (Exception e) {
                reply = new String[] {"400", "{}"};
            }
            byte[] out = reply[1].getBytes("UTF-8");
            // The length is the byte count of the UTF-8 body, and it must be sent before the body
            // is written.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // Set before the activity is built and before any test starts the highway, so every
        // request goes to this server.
        System.setProperty("dralatec.highway.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // setup() runs create, start and resume, so the foreground count is already one when each
        // test body begins.
        activity = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDownSdk() throws Exception {
        // Stops the highway's repeating requests so they do not carry into the next test or hit a
        // stopped server; cancelReconnect is private and is reached by reflection.
        DralatecHighway highway = DralatecHighway.getInstance();
        highway.stopImAliveNagger();
        Method cancelReconnect = DralatecHighway.class.getDeclaredMethod("cancelReconnect");
        cancelReconnect.setAccessible(true);
        cancelReconnect.invoke(highway);
        // A delay of 0 stops the server at once without waiting for exchanges that are still
        // running.
        server.stop(0);
    }

    /**
     * Writes a static field whatever its access modifier; primitive fields need a boxed value, as
     * with the int 0 above.
     */
    protected static void setStatic(Class<?> cls, String field, Object value) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void setNetwork(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo when up is true; otherwise there is no active network at
        // all.
        shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Every later request to the path is answered with the status and body. */
    protected void reply(String path, int status, String body) {
        // The status is stored as text and parsed back to an int by the server handler.
        replies.put(path, new String[] {String.valueOf(status), body});
    }

    /** The next request the server got on the path, waiting for it up to 10 seconds. */
    protected JSONObject next(String path) throws InterruptedException {
        // poll returns null when 10 seconds pass, and assertNotNull turns that into a failure that
        // names the path.
        JSONObject request = queue(path).poll(10, TimeUnit.SECONDS);
        assertNotNull("no request to " + path, request);
        return request;
    }

    /** How many requests on the path are not read yet. */
    protected int pending(String path) {
        return queue(path).size();
    }

    private BlockingQueue<JSONObject> queue(String path) {
        // Created on first use by either the server or the test, so next can wait on a path the
        // server has not seen yet.
        return requests.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
    }

    /** How many events the event cache stored under the name holds. */
    protected static int cachedEvents(String cacheName) throws Exception {
        // The cache is stored as a JSON array string; a missing key counts as zero events.
        String stored = KeyValueStorage.getValue(cacheName);
        return stored == null ? 0 : new JSONArray(stored).length();
    }

    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 5 seconds, about 250 checks; fail throws, which is what ends
        // the loop on timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The game's start: the highway initialized and started. */
    protected static DralatecHighway startHighway() {
        DralatecHighway highway = DralatecHighway.getInstance();
        // initialize has to come before start; the key is the one the tests check as gameKey in
        // connect and meta requests.
        highway.initialize("game-key", "game-secret");
        highway.start();
        return highway;
    }
}
