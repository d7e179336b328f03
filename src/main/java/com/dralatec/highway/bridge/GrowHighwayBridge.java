/*
 * Bridges the local game modules to the highway server. A single shared instance builds a set of
 * components, registers itself and them on the event bus, and passes server requests for meta-data
 * on to them. Call initialize first: it always creates the reward component, and creates the
 * store, profile and level-up components only when their classes load. A
 * ProcessServerNeededMetaEvent marks which components owe data, a SendServerNeededMetaDataEvent
 * makes each one send, and sendMetaData posts each payload on a background task. When the last
 * pending component reports success, a HighwaySentMetaEvent is posted once per instance, and a
 * shutdown event unregisters everything.
 */
package com.dralatec.highway.bridge;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.dralatec.BusProvider;
import com.dralatec.Dralatec;
import com.dralatec.DralatecConfig;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayRequests;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.bridge.components.BaseHighwayComponent;
import com.dralatec.highway.bridge.components.LevelUpHighwayComponent;
import com.dralatec.highway.bridge.components.ProfileHighwayComponent;
import com.dralatec.highway.bridge.components.RewardHighwayComponent;
import com.dralatec.highway.bridge.components.StoreHighwayComponent;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.events.GrowHighwayShutdownEvent;
import com.dralatec.highway.events.ProcessServerNeededMetaEvent;
import com.dralatec.highway.events.SendServerNeededMetaDataEvent;
import com.dralatec.highway.net.HighwayHttpClient;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrowHighwayBridge {
    /**
     * Created lazily by getInstance under the class lock, so concurrent first calls share one
     * object.
     */
    private static GrowHighwayBridge instance = null;

    /**
     * Set by the first completion callback that finds no component pending. Nothing here resets
     * it, so HighwaySentMetaEvent is posted at most once per instance.
     */
    private boolean metaDataSent = false;
    /**
     * Hash-based, so loops over the components follow no fixed order.
     */
    private Set<HighwayComponent> components = new HashSet<>();

    public static GrowHighwayBridge getInstance() {
        synchronized (GrowHighwayBridge.class) {
            if (instance == null) {
                instance = new GrowHighwayBridge();
            }
        }

        return instance;
    }

    /**
     * Results of sendMetaData: onSent for a 2xx reply and onFailed for any other status. Neither
     * runs when the payload can't be built, no response comes back or the request throws, and both
     * are called on the background task's thread.
     */
    public interface MetaDataCallback {
        public void onSent();
        public void onFailed();
    }

    public void initialize(boolean restrictedbackup) {
        DralatecUtils.LogDebug("DRALATEC GrowHighwayBridge", "Initializing GrowHighwayBridge");
        BusProvider.getInstance().register(this);

        // Shared settings are copied before any component is created, so component setup already
        // sees them.
        KeyValueStorage.SECRET = Dralatec.SECRET;
        HighwayConfig.logDebug = DralatecConfig.logDebug;

        this.addComponent(new RewardHighwayComponent());

        if (HighwayBridgeUtils.isStoreComponentAvailable()) {
            this.addComponent(new StoreHighwayComponent());
        }

        if (HighwayBridgeUtils.isProfileComponentAvailable()) {
            this.addComponent(new ProfileHighwayComponent());
        }

        if (HighwayBridgeUtils.isLevelUpComponentAvailable()) {
            this.addComponent(new LevelUpHighwayComponent());
        }

        // Initialization starts only after the whole set is built, and each component then records
        // its version string.
        for (HighwayComponent component : getHighwayComponents()) {
            component.initialize(restrictedbackup);

            // Add this to integration versions manager
            component.registerVersion();
        }
    }

    public Collection<HighwayComponent> getHighwayComponents() {
        return Collections.unmodifiableCollection(components);
    }

    private void addComponent(HighwayComponent comp) {
        components.add(comp);
    }

    @Subscribe
    public void processServerNeededData(ProcessServerNeededMetaEvent event) {
        JSONArray neededData = event.getNeededData();
        // A missing list leaves every component's pending flag as it was.
        if (neededData == null) {
            return;
        }

        List<String> neededDataList = new ArrayList<>();
        for (int i = 0; i < neededData.length(); i++) {
            // Unreadable entries are logged and skipped, so the list may be shorter than the
            // array.
            try {
                neededDataList.add(neededData.getString(i));
            } catch (JSONException e) {
                DralatecUtils.LogError("DRALATEC GrowHighwayBridge", "Couldn't get needed element from neededData. index: " + i);
            }
        }

        // Each component receives the same list and decides by itself whether it owes meta-data.
        for (HighwayComponent component : getHighwayComponents()) {
            component.processNeededData(neededDataList);
        }
    }

    /**
     * Precondition: every component extends BaseHighwayComponent, otherwise the cast throws
     * ClassCastException.
     */
    private boolean allComponentsReady() {
        for (HighwayComponent component : getHighwayComponents()) {
            if (((BaseHighwayComponent) component).isMetaPending()) {
                return false;
            }
        }

        return true;
    }

    @Subscribe
    public void sendServerNeededMetaData(SendServerNeededMetaDataEvent event) {
        // The continuation runs once per component, right away when the component has nothing to
        // send, or after its send succeeds. Because all flags are checked inside it, only the last
        // one to clear triggers the event. Example: with A clean and B pending, A's run finds B
        // pending and does nothing; later B's onSent clears B and posts.
        for (final HighwayComponent component : getHighwayComponents()) {
            component.sendMetaDataThen(new Runnable() {
                @Override
                public void run() {
                    if (allComponentsReady() && !metaDataSent) {
                        metaDataSent = true;
                        BusProvider.getInstance().post(new HighwaySentMetaEvent());
                    }
                }
            });
        }
    }

    @Subscribe
    public void onGrowHighwayShutdownEvent(GrowHighwayShutdownEvent growHighwayShutdownEvent) {
        // The bridge leaves the bus before the components do, and the components stay in the set
        // afterwards.
        BusProvider.getInstance().unregister(this);

        for (HighwayComponent component : getHighwayComponents()) {
            component.shutdown();
        }
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void sendMetaData(JSONObject meta, final MetaDataCallback callback) {
        // The meta-data and callback travel as task parameters, and doInBackground reads them back
        // by position, so the arguments after the task must stay in the order meta, then callback.
        HighwayRequests.executeTask(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                postMetaData((JSONObject) objects[0], (MetaDataCallback) objects[1]);
                return null;
            }

            private void postMetaData(JSONObject data, final MetaDataCallback callback) {
                DralatecUtils.LogDebug("DRALATEC GrowHighwayBridge", "Trying to send meta-data");

                JSONObject postData;
                try {
                    postData = HighwayRequests.buildPostData();
                    // Without base post data nothing is sent and no callback runs.
                    if (postData == null) {
                        DralatecUtils.LogError("DRALATEC GrowHighwayBridge", "Couldn't send meta data because couldn't generate postData.");
                        return;
                    }

                    // Keys from the component's meta-data are copied over the base fields,
                    // replacing any with the same name.
                    Iterator<String> keys = data.keys();
                    while( keys.hasNext() ){
                        String key = keys.next();
                        postData.put(key, data.get(key));
                    }
                } catch (JSONException e) {
                    DralatecUtils.LogError("DRALATEC GrowHighwayBridge", "Couldn't generate HW JSON for sending meta-data. error: " + e.getLocalizedMessage());
                    return;
                }

                HttpResponse response;
                try {
                    response = HighwayHttpClient.post(postData, HighwayConfig.getInstance().getFullHighwayUrl("metaAndState"));

                    // A null response ends the attempt with no callback, so the component stays
                    // pending.
                    if (response == null) {
                        return;
                    }
                    // Any status from 200 to 299 counts as success: for example, 204 calls onSent,
                    // while 301 or 500 calls onFailed.
                    if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() <= 299) {
                        DralatecUtils.LogDebug("DRALATEC GrowHighwayBridge", "Got a success response to sending meta data");
                        callback.onSent();
                    } else {
                        DralatecUtils.LogDebug("DRALATEC GrowHighwayBridge", "Something went wrong with sending meta data got response: " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
                        callback.onFailed();
                    }
                } catch (Exception e) {
                    DralatecUtils.LogError("DRALATEC GrowHighwayBridge", e.toString());
                }
            }
        }, meta, callback);
    }
}
