/*
 * Keeps one client per process that links the app to a remote Highway service over HTTP, sending
 * named events, metadata, periodic alive touches and a stop-duration notice. initialize sets the
 * configuration, adds the components and registers a connectivity receiver. start then runs each
 * component's onStart, subscribes to the bus and calls connect. A successful connect stores the
 * uid the server returns, hands the server's "needed" list to the components and drains the event
 * cache. sendEvent builds an event on its own thread, and dispatchEvent either posts it through
 * FastlaneTask or stores it in EventCache. The shared flags connected, connecting, processingCache
 * and uid decide which path is taken, processCache resends cached events one at a time, and a 401
 * reply shuts the client down.
 */
package com.dralatec.highway;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.events.AppToForegroundEvent;
import com.dralatec.highway.components.CoreComponent;
import com.dralatec.highway.components.DeviceComponent;
import com.dralatec.highway.components.SocialComponent;
import com.dralatec.highway.components.StoreComponent;
import com.dralatec.highway.net.ConnectivityReceiver;
import com.dralatec.highway.net.HighwayHttpClient;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DralatecHighway {

    public static final int ServiceVersion = 3;
    /**
     * Holds the single pending reconnect; scheduleReconnect cancels any earlier timer before
     * making a new one, and cancelReconnect clears it after a successful connect or on shutdown.
     */
    private Timer reconnectTimer = null;
    /**
     * Events that can't be sent right away wait here; processCache takes them back out one at a
     * time for resending.
     */
    private EventCache eventCache = null;

    /**
     * Whether all components on the client-side are ready for events to be sent to HW.
     */
    private boolean componentsReady = false;

    //flag for connection with HW
    private boolean connected = false;
    //the dralatec uid we last got
    private String uid = null;
    //type of the the dralatec uid we last got
    private UIDType uidType = null;
    //flag if the connect request should be a social connect request
    private boolean socialConnect = false;

    /**
     * Guarded by lock; true from startImAliveNagger until stopImAliveNagger, so at most one
     * periodic alive task is scheduled at a time.
     */
    private boolean imAliveRunning = false;

    /**
     * True while one cached event is being sent. processCache sets it, and FastlaneTask or
     * dispatchEvent clear it on each outcome. If it stayed true, the cache would stop draining.
     */
    private boolean processingCache = false;


    //Lock if a request to connect has been made but not responded to yet.
    private boolean connecting = false;
    /**
     * Set by start and cleared by shutdown, both synchronized, so start succeeds only once until a
     * shutdown.
     */
    private boolean started = false;
    /**
     * Used only by the alive-task start and stop methods to guard imAliveRunning and imAliveFuture
     * together.
     */
    private ReentrantLock lock = new ReentrantLock();

    private ScheduledFuture<?> imAliveFuture;
    /**
     * Alive touches are scheduled on this pool of 5 threads; imAliveFuture is the handle
     * stopImAliveNagger cancels.
     */
    private final ScheduledExecutorService imAliveExecutor = Executors.newScheduledThreadPool(5);

    /**
     * Set after a successful connect and cleared only when a stop-duration post gets a 2xx reply,
     * so a failed stop-duration is sent again on a later background transition.
     */
    private boolean sessionOpen = false;

    /** singleton instance */
    private static DralatecHighway instance = null;

    /** the components that were added for the available services */
    private Set<HighwayComponent> components = new HashSet<HighwayComponent>();

    /**
     * Creates the singleton lazily under the class lock, so concurrent first callers all get the
     * instance made by whichever one entered first.
     */
    public static DralatecHighway getInstance() {
        synchronized (DralatecHighway.class){
            if (instance == null) {
                instance = new DralatecHighway();
            }
        }
        return instance;
    }

    /**
     * The cache is named "HWEvents" and uses the key prefix "event.". loadUid restores a uid saved
     * by an earlier run, so events can pass the uid check before the first connect finishes.
     */
    private DralatecHighway() {
        eventCache = new EventCache("HWEvents", "event.");
        loadUid();
    }

    /**
     * Called to initialize the Dralatec Highway.
     * Call this before calling start.
     */
    public void initialize(String gameKey, String secret) {
        DralatecUtils.LogDebug("DRALATEC DralatecHighway", "DralatecHighway initializing...");
        // Loads the AsyncTask class before any task is created later on.
        checkAsyncSupport();

        // continue initialization
        HighwayConfig.getInstance().initialize(gameKey, secret);

        //Also store the gameKey in the store-verification shared preferences
        SharedPreferences prefs = DralatecApp.getAppContext().getSharedPreferences("store.verification.prefs", Context.MODE_PRIVATE);
        // The game key is also written to the "store.verification.prefs" file; commit writes it
        // synchronously on the calling thread.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gameKey", gameKey);
        editor.commit();

        // Components must exist before start, because start runs their onStart and connect asks
        // them for extra connect info.
        addComponents();
        registerConnectivityReceiver();

        // The init event takes the normal dispatch path. connected is still false here, so once
        // built it is normally cached and sent after the first successful connect.
        sendEvent("hw_init", new JSONObject(), false);
    }

    public synchronized void start() {
        // A second start is refused until shutdown clears the flag. A missing configuration also
        // returns before started is set, so a later call can still succeed.
        if (started) {
            DralatecUtils.LogError("DRALATEC DralatecHighway", "Highway already started. Can't start it twice.");
            return;
        }

        if (!HighwayConfig.getInstance().isInitialized()) {
            DralatecUtils.LogError("DRALATEC DralatecHighway", "The service has not been configured. Did you call initialize... ?");
            return;
        }

        started = true;

        DralatecUtils.LogDebug("DRALATEC DralatecHighway",
                "DralatecHighway starting for url: " + HighwayConfig.getInstance().getHighwayUrl());
        // Components are started before the bus registration and before connect, which gathers
        // their addConnectExtraInfo contributions.
        for (HighwayComponent component : getHighwayComponents()) {
            component.onStart();
        }

        // Registration turns on the @Subscribe handlers for network changes and for foreground and
        // background transitions.
        BusProvider.getInstance().register(this);

        connect();
    }

    /**
     * Uses false as the immediate flag.
     */
    public void sendEvent(String name, JSONObject extraInfo) {
        sendEvent(name, extraInfo, false);
    }

    /**
     * Returns at once. Building and dispatching happen on a new thread for each call, so events
     * from separate calls may reach dispatchEvent in any order.
     */
    public void sendEvent(final String name,
                          final JSONObject extraInfo,
                          final boolean immediate) {
        DralatecUtils.LogDebug("DRALATEC DralatecHighway",
                "Trying to send event: " + name + " with extra info: " + extraInfo);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DralatecUtils.LogDebug("DRALATEC DralatecHighway",
                        "Trying to send event with name: " + name);

                // A null result means the post data couldn't be built, and the event is dropped
                // rather than cached.
                JSONObject eventJson = buildEventJson(name, extraInfo);
                if (eventJson == null) {
                    DralatecUtils.LogError("DRALATEC DralatecHighway",
                            "(sendEvent) Couldn't build event dictionary. Stopping send!");
                    return;
                }

                dispatchEvent(eventJson, immediate);
            }
        }).start();
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class FastlaneTask extends AsyncTask<Object, Object, Object> {
        protected Object doInBackground(Object... objects) {
            postEvent((JSONObject) objects[0], (Boolean) objects[1]);
            return null;
        }

        private void postEvent(JSONObject eventJson, boolean fromCache) {

            try {
                HttpResponse response = HighwayHttpClient.post(eventJson.getJSONObject("postData"),
                        HighwayConfig.getInstance().getFullHighwayUrl("fastlane"));

                // A null response is handled like a failed send.
                if (response != null) {
                    // Any status from 200 to 299 counts as success. For example, 204 passes and
                    // 301 is handled as an error.
                    if ((response.getStatusLine().getStatusCode() >= 200) && (response.getStatusLine().getStatusCode() <= 299)) {
                        DralatecUtils.LogDebug("DRALATEC DralatecHighway",
                                "Got a success response for sendEvent!");

                        // On success a cached event is removed and the flag is released before
                        // processCache is called again, so each success sends the next cached
                        // event. Without the reset, that call would be turned away.
                        if (fromCache) {
                            eventCache.remove(eventJson);
                            processingCache = false;
                            processCache();
                        }
                    } else {
                        DralatecUtils.LogDebug("DRALATEC DralatecHighway", "Something went wrong with sendEvent. Got response: " +
                                response.getStatusLine().getStatusCode() + " " +
                                response.getStatusLine().getReasonPhrase());
                        handleErrorResponse(response);

                        // On failure a cached event stays in the cache and only the flag is
                        // released. A fresh event is cached with performCache false, so it isn't
                        // resent at once in a tight loop.
                        if (fromCache) {
                            processingCache = false;
                        } else {
                            enqueueEvent(eventJson, false);
                        }
                    }
                } else if (fromCache) {
                    processingCache = false;
                } else {
                    enqueueEvent(eventJson, false);
                }
            } catch (Exception e) {
                // A thrown exception, such as a network error, is handled the same way as an error
                // status.
                if (fromCache) {
                    processingCache = false;
                } else {
                    enqueueEvent(eventJson, false);
                }
                DralatecUtils.LogError("DRALATEC DralatecHighway", "Unable to send Highway event: " + e.toString());
            }
        }
    }

    /**
     * Sends a given event to Highway or caches it to be sent later.
     * The event is only sent when <b>Highway is connected</b>, <b>The components are ready</b>
     * and <b>We have a valid uid</b>; otherwise it is cached.
     * @param eventJson the event to send
     * @param fromCache whether the event is being sent from the EventCache
     */
    private void dispatchEvent(JSONObject eventJson, boolean fromCache) {
        //This gets the event-name - we use it below in some conditions.
        String eventName;
        // The name is read from the "postData" object built by buildEventJson. An event without it
        // is dropped, not cached.
        try {
            JSONObject postData = eventJson.getJSONObject("postData");
            eventName = postData.getString("name");
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC DralatecHighway",
                    "Couldn't parse event when trying to send it. error: "
                            + e.getLocalizedMessage());
            return;
        }

        // a new event is cached while older events wait in the cache,
        // or when we can't send right now
        if (((!fromCache && !eventCache.isEmpty())
                || !connected
                || !areComponentsReady()
                || TextUtils.isEmpty(uid))) {
            // A fresh event never goes ahead of older cached ones. A cached event that can't be
            // sent now stays in place, and only the processing flag is released.
            if (!fromCache) {
                //a logout clears the stored uid
                if (eventName.equals("pr_logout_finished")) {
                    // The uid is cleared before connect reads it, so the connect request is built
                    // with no uid.
                    setUid(null);
                    connect();
                }

                enqueueEvent(eventJson, true);
            } else {
                processingCache = false;
            }
        } else {
            // eventJson and fromCache become objects[0] and objects[1] in
            // FastlaneTask.doInBackground.
            HighwayRequests.executeTask(new FastlaneTask(), eventJson, fromCache);

            // reconnect after pr_login_finished (unless already social)
            // or after pr_logout_finished
            if ((eventName.equals("pr_login_finished") && uidType != UIDType.SOCIAL) ||
                    eventName.equals("pr_logout_finished")) {
                DralatecUtils.LogDebug("DRALATEC DralatecHighway",
                        eventName + " connect");

                if (eventName.equals("pr_login_finished")) {
                    socialConnect = true;
                }

                connect();
            }
        }
    }

    /**
     * Neither method is called when the client isn't connected or when the post data can't be
     * built.
     */
    public interface MetaDataCallback {
        public void onSuccess();
        public void onFailure();
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void sendMetaData(JSONObject metaDataJSON, final MetaDataCallback callback) {

        // Unlike events, metadata is not cached while disconnected; it is simply not sent.
        if (!connected) {
            DralatecUtils.LogDebug("DRALATEC DralatecHighway", "Not sending metadata b/c HW is not connected!");
            return;
        }

        HighwayRequests.executeTask(new AsyncTask<Object, Object, Object>() {
            protected Object doInBackground(Object... objects) {
                postMetaData((JSONObject) objects[0], (MetaDataCallback) objects[1]);
                return null;
            }

            private void postMetaData(JSONObject metaDataJSON, final MetaDataCallback callback) {
                DralatecUtils.LogDebug("DRALATEC DralatecHighway", "Trying to send meta-data");

                JSONObject postData;
                try {
                    postData = HighwayRequests.buildPostData();
                    if (postData != null) {
                        // Each top-level key of the metadata is copied into the post data.
                        // JSONObject.put replaces any key of the same name that buildPostData
                        // already set.
                        for ( Iterator<String> keysIterator = metaDataJSON.keys() ; keysIterator.hasNext() ; ) {
                            String key = keysIterator.next();
                            postData.put(key, metaDataJSON.get(key));
                        }
                    } else {
                        DralatecUtils.LogError("DRALATEC DralatecHighway",
                                "Couldn't send meta data because couldn't generate postData."); return;
                    }
                } catch (JSONException e) {
                    DralatecUtils.LogError("DRALATEC DralatecHighway",
                            "Couldn't generate HW JSON for sending meta-data. error: "
                                    + e.getLocalizedMessage());
                    return;
                }

                try {
                    HttpResponse response = HighwayHttpClient.post(postData,
                            HighwayConfig.getInstance().getFullHighwayUrl("metaAndState"));

                    if (response != null) {
                        if ((response.getStatusLine().getStatusCode() >= 200) && (response.getStatusLine().getStatusCode() <= 299)) {
                            DralatecUtils.LogDebug("DRALATEC DralatecHighway",
                                    "Got a success response to sending meta data");
                            // A metadata success also calls processCache, which restarts cache
                            // draining if it was stalled.
                            callback.onSuccess();
                            processCache();
                        } else {
                            DralatecUtils.LogDebug("DRALATEC DralatecHighway", "Something went wrong with sending meta data got response: " +
                                    response.getStatusLine().getStatusCode() + " " +
                                    response.getStatusLine().getReasonPhrase());
                            handleErrorResponse(response);
                            callback.onFailure();
                        }
                    } else {
                        callback.onFailure();
                    }
                } catch (Exception e) {
                    DralatecUtils.LogError("DRALATEC DralatecHighway", e.toString());
                    callback.onFailure();
                }
            }
        }, metaDataJSON, callback);
    }

    /**
     * HW bus event observer for when the network comes up.
     * @param evt the event
     */
    @Subscribe
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void onHighwayStatusNetworkConnectedEvent(HighwayNetworkConnectedEvent evt) {
        // While the app is in the background the event is ignored; the foreground handler calls
        // connect instead.
        if (DralatecApp.ForegroundService.isBackground()) {
            return;
        }

        // runs on a background thread
        HighwayRequests.executeTask(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                // Runs off the bus thread. It reconnects when not connected; otherwise it drains
                // the cache only when no component reports itself connected, the same rule the
                // connect success path uses.
                if (!connected) {
                    connect();
                } else {
                    if (!anyComponentConnected()) {
                        processCache();
                    }
                }
                return null;
            }
        }, "");
    }

    /**
     * HW bus event observer for when the network disconnects.
     * @param evt the event
     */
    @Subscribe
    public void onHighwayStatusNetworkDisconnectedEvent(HighwayNetworkDisconnectedEvent evt){
        // With connected false, dispatchEvent caches new events and processCache sends nothing
        // until the next successful connect.
        connected = false;
        // stop the 'ImAlive' nagger
        stopImAliveNagger();
    }

    /**
     * Handles an error response from HW:
     * if we're not connected, a reconnect is scheduled;
     * a 401 shuts the client down.
     *
     * @param response the HttpResponse we got from the call
     */
    private void handleErrorResponse(HttpResponse response) {
        // A retry is scheduled only when not connected. For example, a failed connect leaves
        // connected false, so it is retried after 2 seconds, while a failed event post on a live
        // connection is not retried this way.
        if (!connected) {
            scheduleReconnect();
        }
        // A 401 shuts the client down whatever the connection state.
        if (response != null && response.getStatusLine().getStatusCode() == 401) {
            shutdown();
        }
    }

    /**
     * Shutdown is idempotent through the started flag. It stops the cache, the reconnect timer,
     * the "I'm Alive" task, the components and the bus subscription.
     */
    private synchronized void shutdown() {
        if (!started) {
            return;
        }
        started = false;

        // The cache is told first, then pending reconnects and alive touches are stopped, so
        // neither can start new work after components shut down.
        eventCache.onShutdown();

        cancelReconnect();
        stopImAliveNagger();

        for (HighwayComponent component : getHighwayComponents()) {
            component.onShutdown();
        }

        BusProvider.getInstance().unregister(this);

        DralatecUtils.LogDebug("DRALATEC DralatecHighway", "Highway client was shutdown");
    }

    /**
     * If the network is available, schedules a timer that tries
     * to reconnect after 2 seconds.
     */
    private void scheduleReconnect() {
        // Without a network no timer is created; a later network-connected bus event calls connect
        // instead.
        if (ConnectivityReceiver.isNetworkAvailable()) {
            // Cancelling first keeps at most one reconnect pending.
            cancelReconnect();
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    connect();
                }
            }, 2000);
        }
    }

    private void cancelReconnect() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private AsyncTask<Object, Object, Object> createConnectTask(final String uid) {
        return new AsyncTask<Object, Object, Object>() {

            protected Object doInBackground(Object... objects) {
                performConnect();
                return null;
            }

            private void performConnect() {
                DralatecUtils.LogDebug("DRALATEC DralatecHighway", "Trying to connect");

                JSONObject postData;
                try {

                    // The uid may be null here, for example after a logout or on a first run with
                    // nothing stored.
                    postData = HighwayRequests.buildUidPostData(uid);
                    if (postData != null) {
                        JSONObject extraInfo = new JSONObject();

                        // extraInfo gets "idfa" when it is non-null and "referrer" when it is
                        // non-empty, and then each component adds its own keys.
                        String idfa = HighwayRequests.getIdfa();
                        if (idfa != null) {
                            extraInfo.put("idfa", idfa);
                        }

                        String referrer = HighwayRequests.getReferrer();
                        if (!TextUtils.isEmpty(referrer)) {
                            extraInfo.put("referrer", referrer);
                        }

                        for (HighwayComponent component : getHighwayComponents()) {
                            component.addConnectExtraInfo(extraInfo);
                        }
                        postData.put("extraInfo", extraInfo);
                    } else {
                        DralatecUtils.LogError("DRALATEC DralatecHighway", "Couldn't connect because couldn't generate postData. It came back null.");
                        // Both flags are reset on this early return. If connecting stayed true,
                        // every later connect call would return without doing anything.
                        connecting = false;
                        socialConnect = false;
                        return;
                    }

                } catch (JSONException e) {
                    DralatecUtils.LogError("DRALATEC DralatecHighway", "Couldn't connect because couldn't generate postData. error: "
                            + e.getLocalizedMessage());
                    connecting = false;
                    socialConnect = false;
                    return;
                }


                DralatecUtils.LogDebug("DRALATEC DralatecHighway", "Connecting to: " +
                        HighwayConfig.getInstance().getFullHighwayUrl("connect"));

                try {
                    HttpResponse response = HighwayHttpClient.post(postData,
                            HighwayConfig.getInstance().getFullHighwayUrl("connect"));

                    if (response != null) {

                        if ((response.getStatusLine().getStatusCode() >= 200) &&
                                (response.getStatusLine().getStatusCode() <= 299)) {

                            DralatecUtils.LogDebug("DRALATEC DralatecHighway", "Got a success response to connect");
                            // The body must be a JSON object with a "uid" string. If "uid" is
                            // missing, a JSONException is thrown and caught below, and connected
                            // stays false.
                            String responseString = EntityUtils.toString(response.getEntity());

                            JSONObject responseJson = new JSONObject(responseString);
                            setUid(responseJson.getString("uid"));
                            DralatecUtils.LogDebug("DRALATEC DralatecHighway", "uid is now: " + DralatecHighway.this.uid);

                            // optBoolean gives false when "deviceOnly" is absent. For example,
                            // {"uid":"a","needed":[]} yields UIDType.SOCIAL.
                            boolean isDeviceOnly = responseJson.optBoolean("deviceOnly");
                            uidType = isDeviceOnly ? UIDType.DEVICE_ONLY : UIDType.SOCIAL;
                            BusProvider.getInstance().post(new HighwayUidChangedEvent());

                            // A response without "needed" throws here, after the uid is stored but
                            // before connected is set.
                            JSONArray neededArray = responseJson.getJSONArray("needed");
                            processNeededData(neededArray);

                            // connected must be true before processCache, which sends nothing
                            // while it is false. eventCache.onConnected runs before draining
                            // begins.
                            connected = true;

                            eventCache.onConnected();
                            if (!anyComponentConnected()) {
                                processCache();
                            }

                            // The open session is what lets sendStopDuration report later.
                            // Starting the alive task and cancelling any pending retry finish the
                            // connect.
                            sessionOpen = true;
                            startImAliveNagger();
                            cancelReconnect();

                        } else {
                            DralatecUtils.LogDebug("DRALATEC DralatecHighway", "Something went wrong with connection got response: " +
                                    response.getStatusLine().getStatusCode() + " " +
                                    response.getStatusLine().getReasonPhrase());
                            handleErrorResponse(response);
                        }
                    }
                } catch (Exception e) {
                    DralatecUtils.LogError("DRALATEC DralatecHighway", e.toString());
                } finally {
                    // Runs after every attempt that got past building the post data, including
                    // exceptions, so a later connect is never blocked.
                    connecting = false;
                    socialConnect = false;
                }
            }
        };
    }

    /**
     * Tries to connect to HW unless a connection attempt is already in
     * progress - in this case, the current thread will drop the task.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private synchronized void connect() {
        if (connecting) {
            DralatecUtils.LogDebug("DRALATEC DralatecHighway", "Couldn't get lock to connect (Someone else is doing it already)");
            return;
        }
        // Setting connecting inside this synchronized method keeps only one connect task in
        // flight. Clearing connected makes events go to the cache during the attempt.
        connecting = true;
        connected = false;

        // The current uid goes to the task and the field is cleared, which also deletes the stored
        // copy. Events then wait for the uid in the response.
        String currUid = uid;
        setUid(null);

        AsyncTask task = createConnectTask(currUid);
        HighwayRequests.executeTask(task, "");
    }

    /**
     *
     * @param needed the names of the data elements that Highway asked for
     *               in its connect response
     */
    private void processNeededData(JSONArray needed) {
        // A null array is ignored. Entries that can't be read as strings are logged and skipped,
        // and every component gets the same list.
        if (needed == null) {
            return;
        }

        List<String> neededList = new ArrayList<String>();
        for (int i = 0; i < needed.length(); ++i) {
            try {
                neededList.add(needed.getString(i));
            } catch (JSONException e) {
                DralatecUtils.LogError("DRALATEC DralatecHighway",
                        "Couldn't get needed element from neededData. index: " + i);
            }
        }

        for (HighwayComponent component : getHighwayComponents()) {
            component.onNeededData(neededList);
        }
    }

    /**
     *
     * @return true if any component on the client-side is connected.
     */
    private boolean anyComponentConnected() {
        // Checks every component without stopping early and returns true when at least one reports
        // connected.
        boolean anyComponentConnected = false;
        for (HighwayComponent component : getHighwayComponents()) {
            if (component.isConnected()) {
                anyComponentConnected = true;
            }
        }
        return anyComponentConnected;
    }

    /**
     * Builds the event JSON object using the given name, extraInfo and the highway postData assigned
     * to the given event
     * @param name event name
     * @param extraInfo extra info of the event, may be null
     * @return the event JSON
     */
    private JSONObject buildEventJson(String name, JSONObject extraInfo) {
        // A null extraInfo is replaced with an empty object, so the "extra" key is always present.
        if (extraInfo == null) {
            extraInfo = new JSONObject();
            DralatecUtils.LogDebug("DRALATEC DralatecHighway",
                    "No extra info for event: " + name);
        }

        JSONObject eventJsonData;
        try {
            JSONObject postData = HighwayRequests.buildPostData();
            if (postData != null) {
                postData.put("name", name);
                postData.put("extra", extraInfo);
            } else {
                DralatecUtils.LogError("DRALATEC DralatecHighway",
                        "Couldn't build event postData.");
                return null;
            }
            // The cache wraps the post data in its own event object. dispatchEvent and
            // FastlaneTask read "postData" back from that wrapper.
            eventJsonData = eventCache.createEvent(postData);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC DralatecHighway",
                    "Couldn't build event postData. error: "
                    + e.getLocalizedMessage());
            return null;
        }

        return eventJsonData;
    }

    /**
     *
     * @param eventJson event JSON
     * @param performCache flag to remember if we should try to perform cache processing
     */
    private void enqueueEvent(JSONObject eventJson, boolean performCache) {
        // When the cache is disabled, the event is dropped without notice.
        if (eventCache.isDisabled()) {
            return;
        }

        eventCache.add(eventJson);

        // The dispatch path passes true so the new event can go out right away if the cache is
        // idle. Failed sends pass false.
        if (performCache) {
            processCache();
        }
    }

    /**
     * Once all components report ready, the flag stays set.
     *
     * @return true if all components are ready.
     */
    private boolean areComponentsReady() {
        // The flag latches. While it is false, every call polls each component again. For example,
        // with one blocking component the result is false; once that component stops blocking, it
        // becomes true and stays true.
        if (componentsReady) {
            return true;
        }

        componentsReady = true;

        for (HighwayComponent component : getHighwayComponents()) {
            if (component.isBlockingEvents()) {
                componentsReady = false;
                break;
            }
        }

        return componentsReady;
    }

    /**
     * Sends the next cached event if we're connected to HW, the components are ready
     * and we have a uid. Only one cached event is being sent at a time.
     */
    private synchronized void processCache() {
        //make sure we're not already processing cache.. someone's doing the job.
        if (processingCache) {
            DralatecUtils.LogDebug("DRALATEC DralatecHighway",
                    "Couldn't get lock to process cache. Someone else is doing it already.");
            return;
        }
        // The flag is set before the checks, and every early exit below clears it again.
        processingCache = true;

        // nothing to send until we're connected, ready and have a uid
        if (!connected || !areComponentsReady() || TextUtils.isEmpty(uid)) {
            processingCache = false;
            return;
        }

        // The event's post data is refreshed and then dispatched with fromCache true. That skips
        // the non-empty-cache check, which would otherwise put the event straight back into the
        // cache.
        JSONObject eventJson = eventCache.getNextEvent();
        if (eventJson != null) {
            DralatecUtils.LogDebug("DRALATEC DralatecHighway",
                    "Processing cached event: " + eventJson);
            HighwayRequests.refreshEventPostData(eventJson);
            dispatchEvent(eventJson, true);
        } else {
            // A null next event means the cache is empty, so the flag is released.
            processingCache = false;
        }
    }

    /**
     * Sets the internal Dralatec's UID and persists it in KeyValue storage
     */
    private void setUid(String uid) {
        this.uid = uid;
        // An empty string is treated like null: the stored key is deleted, although the field
        // keeps the empty string.
        if (TextUtils.isEmpty(uid)) {
            KeyValueStorage.deleteKeyValue("dralatec.highway.uid");
        } else {
            KeyValueStorage.setValue("dralatec.highway.uid", uid);
        }
    }

    /**
     * Load the Dralatec's UID from storage to the variable.
     */
    private void loadUid() {
        String storeduid = KeyValueStorage.getValue("dralatec.highway.uid");
        // An empty stored value is read back as null.
        if (TextUtils.isEmpty(storeduid)) {
            uid = null;
        } else {
            uid = storeduid;
        }
    }

    public Collection<HighwayComponent> getHighwayComponents() {
        // Returns a read-only view of the live set, so components added later show up through it.
        return Collections.unmodifiableCollection(components);
    }

    private void addComponent(HighwayComponent component) {
        components.add(component);
    }

    /**
     * Adds the core component and every component whose service is available.
     */
    private void addComponents() {
        DralatecUtils.LogDebug("DRALATEC DralatecHighway", "Adding valid Highway components");

        // CoreComponent is always added; the others depend on the availability checks. HashSet
        // iteration sets the order of component callbacks, and that order is not fixed.
        addComponent(new CoreComponent());
        if (HighwayRequests.isStoreAvailable()) {
            addComponent(new StoreComponent());
        }
        if (HighwayRequests.isDeviceAvailable()) {
            addComponent(new DeviceComponent());
        }
        if (HighwayRequests.isSocialAvailable()) {
            addComponent(new SocialComponent());
        }
    }

    /**
     * Makes sure the AsyncTask class is loaded.
     */
    private void checkAsyncSupport() {
        try {
            // Any Throwable from loading the class is swallowed.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
    }

    /**
     * Register for events on network connectivity changes.
     */
    private void registerConnectivityReceiver() {
        DralatecUtils.LogDebug("DRALATEC DralatecHighway", "Setting up broadcast receiver.");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each call registers a new receiver on the application context for connectivity
        // broadcasts.
        DralatecApp.getAppContext().registerReceiver(new ConnectivityReceiver(), filter);
    }

    /**
     * Getter for the Dralatec's UID
     * @return the Dralatec's UID
     */
    public synchronized String getDralatecUID() {
        return this.uid;
    }

    /**
     * Stays null until the first successful connect sets it from the "deviceOnly" flag.
     */
    public synchronized UIDType getUIDType() {
        return uidType;
    }

    public synchronized boolean isSocialConnect() {
        return socialConnect;
    }

    public void startImAliveNagger(){
        // The check-and-set under the lock ensures only one caller schedules the task. The future
        // is assigned before the unlock, so a first run that stops the task finds it.
        lock.lock();

        // The early return unlocks before leaving, because there is no try/finally around these
        // steps.
        if (imAliveRunning) {
            lock.unlock();
            return;
        }

        imAliveRunning = true;

        ImAliveScheduledTask cmd = new ImAliveScheduledTask();
        // The task runs at once and then every 5 seconds, on the one executor every start shares.
        imAliveFuture = imAliveExecutor.scheduleAtFixedRate(
                cmd, 0, 5, TimeUnit.SECONDS
        );
        lock.unlock();
    }

    /**
     * Stops the "I'm Alive" task.
     */
    public void stopImAliveNagger(){
        // Stopping when nothing is running does nothing. cancel(false) lets a touch that has
        // already started finish, and clearing the flag allows a later start to schedule a new
        // task.
        lock.lock();
        if (!imAliveRunning) {
            lock.unlock();
            return;
        }

        imAliveRunning = false;
        imAliveFuture.cancel(false);
        lock.unlock();
    }

    /**
     * Each run posts the uid and the device id to the "aliveTouch" endpoint and ignores the
     * response. A failed touch is only logged, and the next run tries again.
     */
    private class ImAliveScheduledTask implements Runnable {
        public void run(){
            try {
                //we only continue sending the "I'm Alive" touch as long as we're in the foreground.
                if (!DralatecApp.ForegroundService.isForeground()) {
                    // The task cancels its own schedule and reports the end of the session.
                    // ReentrantLock lets stopImAliveNagger run from this executor thread.
                    stopImAliveNagger();
                    sendStopDuration();
                    return;
                }

                // no uid - nothing to report
                if (uid == null) {
                    return;
                }

                JSONObject postData = new JSONObject();
                postData.put("uid", uid);
                postData.put("deviceId", HighwayRequests.getDeviceId());

                HighwayHttpClient.post(postData, HighwayConfig.getInstance().getFullHighwayUrl("aliveTouch"));
            } catch (JSONException e) {
                DralatecUtils.LogError("DRALATEC DralatecHighway",
                        "Couldn't connect because couldn't generate postData.");
                return;
            } catch (Exception e) {
                DralatecUtils.LogError("DRALATEC DralatecHighway", e.toString());
            }
        }
    }

    @Subscribe
    public void onAppToForegroundEvent(AppToForegroundEvent evt) {
        // Every foreground transition starts a new connect, which clears the uid and requests one
        // again, unless a connect is already running.
        connect();
    }

    @Subscribe
    public void onAppToBackgroundEvent(AppToBackgroundEvent evt) {
        // The stop-duration notice is sent before the alive task is stopped. Both steps do nothing
        // when no session is open or no task is running.
        sendStopDuration();
        stopImAliveNagger();
    }

    private synchronized void sendStopDuration(){
        if (!sessionOpen) {
            return;
        }

        DralatecUtils.LogDebug("DRALATEC DralatecHighway", "Sending stop-duration");

        // The uid is captured under the instance lock, so a connect that clears the field later
        // doesn't change what this request sends.
        final String currUid = uid;
        Thread sendStopDurationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject postData = HighwayRequests.buildUidPostData(currUid);
                    HttpResponse response = HighwayHttpClient.post(postData, HighwayConfig.getInstance().getFullHighwayUrl("stopDuration"));

                    // Only a 2xx reply closes the session. Any other status leaves sessionOpen
                    // true, so the notice is sent again next time.
                    if ((response.getStatusLine().getStatusCode() >= 200) &&
                            (response.getStatusLine().getStatusCode() <= 299)) {
                        sessionOpen = false;
                    }
                } catch (JSONException e) {
                    DralatecUtils.LogError("DRALATEC DralatecHighway",
                            "Couldn't sendStopDuration because couldn't generate postData because: "
                                    + e.getLocalizedMessage());
                } catch (Exception e){
                    DralatecUtils.LogError("DRALATEC DralatecHighway", "Couldn't sendStopDuration because: "
                            + e.getLocalizedMessage());
                }
            }
        });

        sendStopDurationThread.start();
    }
}
