/*
 * Fetches meta-data from the server in the background and applies it to every sync component.
 * startSync refuses while disabled or already syncing, posts a started event, and runs an
 * AsyncTask. The task collects request data from each component, posts it, and keeps a 200
 * response as serverData. tryFinalize applies that data only when no component is both unready and
 * in need of the update; it then marks the sync finished and reports which components changed. A
 * 403 disables the syncer and tells DralatecSync, while other failures only post a failed event.
 */
package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayRequests;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.net.ConnectivityReceiver;
import com.dralatec.highway.net.HighwayHttpClient;
import com.dralatec.sync.components.SyncComponent;
import com.dralatec.sync.events.MetaDataSyncFailedEvent;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.MetaDataSyncStartedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataSyncer {

    private static final String TAG = "DRALATEC MetaDataSyncer";

    /**
     * These flags are read and written from both the caller's thread and the AsyncTask worker
     * thread, hence volatile.
     */
    private volatile boolean syncing = false;
    private volatile boolean finished = false;
    private volatile boolean disabled = false;

    /**
     * Holds a successful response until tryFinalize applies it. It stays set after a blocked or
     * failed apply, so finalizeSync can retry, and it is cleared only on success.
     */
    private volatile JSONObject serverData = null;

    // ------------------- Singelton & initialization ------------------- //
    private static MetaDataSyncer instance = null;

    public static MetaDataSyncer getInstance() {
        synchronized(MetaDataSyncer.class) {
            if (instance == null) {
                instance = new MetaDataSyncer();
            }
        }

        return instance;
    }

    private MetaDataSyncer() {
    }

    // ------------------- Operations ------------------- //
    public synchronized void startSync() {

        DralatecUtils.LogDebug(TAG, "Starting meta-data sync...");
        // A startSync call made while a task is running is refused, not queued.
        if (!canStart()) {
            return;
        }

        // syncing is set before the task starts, so an overlapping call sees it; the task clears
        // it when done.
        syncing = true;
        notifyStarted();
        HighwayRequests.executeTask(new MetaDataSyncTask());
    }

    private boolean canStart() {
        if (disabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since it's disabled");
            return false;
        }

        if (syncing) {
            DralatecUtils.LogDebug(TAG, "Couldn't start operation, since meta-data is syncing");
            return false;
        }

        return true;
    }

    public synchronized void finalizeSync() {

        DralatecUtils.LogDebug(TAG, "Finalizing meta-data sync...");
        // Also refused while a fetch is in flight, because the task calls tryFinalize itself when
        // its response arrives.
        if (!canStart()) {
            return;
        }

        tryFinalize();
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    // ------------------- Sync Tasks ------------------- //
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class MetaDataSyncTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... objects) {
            performSync();
            return null;
        }

        private void performSync() {
            // This early return sits outside the try, so the finally block doesn't run and syncing
            // must be cleared here.
            if (!ConnectivityReceiver.isNetworkAvailable()) {
                notifyError(MetaDataSyncErrorCode.SERVER_ERROR, "Unable to perform sync since network is unavailable");
                syncing = false;
                return;
            }

            try {

                // Collect the request data from all components
                JSONObject postData = HighwayRequests.buildPostData();

                // Every component adds its fields to the same post data object before the single
                // request is sent.
                for(SyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
                    component.fillMetaDataRequest(postData);
                }

                HttpResponse response = HighwayHttpClient.post(postData, HighwayConfig.getInstance().getFullServicesUrl("hotlanes/meta"));

                if ((response != null) && (response.getStatusLine().getStatusCode() == 200)) {
                    String responseData = EntityUtils.toString(response.getEntity());
                    DralatecUtils.LogDebug(TAG, "(AsyncMetaDataSyncer) Got a success response from server with data: " + responseData);
                    // A body that isn't valid JSON throws here and lands in the generic catch as
                    // GENERAL_ERROR.
                    serverData = new JSONObject(responseData);
                    tryFinalize();
                } else {
                    int statusCode = (response != null) ? response.getStatusLine().getStatusCode() : -1;
                    notifyError(MetaDataSyncErrorCode.SERVER_ERROR, "Got a server error or status code different than 200 or no response: " + statusCode);

                    // Only 403 disables the syncer; other codes, such as 500 or -1 for no
                    // response, leave it able to start again.
                    if (statusCode == 403) {
                        DralatecUtils.LogError(TAG, "This application is not allowed to meta data sync, shutting down meta data sync!");
                        shutDown();
                    }
                }
            } catch (Exception e) {
                notifyError(MetaDataSyncErrorCode.GENERAL_ERROR, "Unable to sync meta data " + e.getLocalizedMessage());
            } finally {
                // Cleared on every exit from the try, including after a successful finalize and
                // after shutDown.
                syncing = false;
            }
        }
    }

    /**
     * Synchronized, so the worker-thread call and finalizeSync run one at a time. Returns quietly
     * while no server data has arrived.
     */
    private synchronized void tryFinalize() {
        DralatecUtils.LogDebug(TAG, "Trying to finalize meta-data sync...");

        if (serverData == null) {
            DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since there is no data from the server");
            return;
        }

        // Validate data
        boolean allReady = true;

        Collection<SyncComponent> components = DralatecSync.getInstance().getSyncComponents();

        for(SyncComponent component : components) {
            // A component blocks finalizing only if it is both not ready and would change under
            // serverData; an unready component that needs no update doesn't block.
            if (!component.isReady() && component.needsUpdate(serverData)) {
                allReady = false;
                break;
            }
        }

        if (!allReady) {
            DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since not all components are ready");
            return;
        }

        List<String> changed = new ArrayList<String>();

        // Should finalize
        for(SyncComponent comp : components) {
            // On FAILED, components earlier in the loop have already been applied, but finished
            // stays false and serverData is kept for a retry.
            SyncComponent.SyncResult update = comp.applyMetaData(serverData);

            if (update == SyncComponent.SyncResult.FAILED) {
                notifyError(MetaDataSyncErrorCode.UPDATE_MODEL_ERROR, "Unable to update meta data for " + comp.getName());
                return;
            }

            // Only FINISHED_UPDATED counts as a change and triggers onUpdated; other non-failed
            // results add nothing to the list.
            if (update == SyncComponent.SyncResult.FINISHED_UPDATED) {
                changed.add(comp.getName());

                comp.onUpdated();
            }
        }

        finished = true;
        serverData = null;

        notifySynced(changed);
    }

    private void shutDown() {
        DralatecUtils.LogDebug(TAG, "Shutting down meta data sync!");
        syncing = false;
        // finished is reset so that DralatecSync does not treat meta-data as synced after a
        // shutdown.
        finished = false;
        disabled = true;
        // Lets DralatecSync clear its own meta-data flag and possibly start state sync.
        DralatecSync.getInstance().onMetaDataSyncShutdown();
    }

    // ------------------- Notifications ------------------- //
    private void notifyStarted() {
        DralatecUtils.LogDebug(TAG, "Meta data sync started!");
        BusProvider.getInstance().post(new MetaDataSyncStartedEvent());
        DralatecHighway.getInstance().sendEvent("meta_sync_started", new JSONObject());
    }

    private void notifySynced(List<String> components) {
        DralatecUtils.LogDebug(TAG, "Meta data synced successfully!");
        BusProvider.getInstance().post(new MetaDataSyncFinishedEvent(components));
        DralatecHighway.getInstance().sendEvent("meta_sync_finished", new JSONObject());
    }

    private void notifyError(MetaDataSyncErrorCode error, String message) {
        DralatecUtils.LogError(TAG, "Meta data sync failed (" + error + "): " + message);
        BusProvider.getInstance().post(new MetaDataSyncFailedEvent(error, message));

        JSONObject extras = new JSONObject();

        // If the code can't be added, the Highway event is still sent, with empty extras.
        try {
            extras.put("errorCode", error.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: meta_sync_failed");
        }

        DralatecHighway.getInstance().sendEvent("meta_sync_failed", extras);
    }

}
