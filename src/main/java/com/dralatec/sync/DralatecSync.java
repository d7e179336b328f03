/*
 * Coordinates meta-data sync and state sync across a set of sync components. initialize stores the
 * two enable flags, registers on the event bus, adds and initializes the components, and announces
 * itself. Each added component raises a pending count, and each checkComponentsReady call lowers
 * it. At zero, meta-data sync starts; state sync starts at once only when meta-data sync is off.
 * Otherwise state sync waits for MetaDataSyncFinishedEvent or for meta-data sync to shut down, and
 * UID changes retrigger state sync once meta-data is done or disabled.
 */
package com.dralatec.sync;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayRequests;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.sync.components.ConfigSyncComponent;
import com.dralatec.sync.components.EconomySyncComponent;
import com.dralatec.sync.components.ProfileSyncComponent;
import com.dralatec.sync.components.SyncComponent;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.DralatecSyncInitializedEvent;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class DralatecSync {

    private static final String TAG = "DRALATEC DralatecSync";

    private boolean initialized = false;
    /**
     * Raised by addComponent and lowered by checkComponentsReady; components count as ready only
     * when it is exactly zero. For example, with three components the third checkComponentsReady
     * call takes it from 1 to 0 and starts syncing.
     */
    private int pendingComponents = 0;
    private boolean metaDataSyncEnabled = false;
    private boolean stateSyncEnabled = false;

    private Set<SyncComponent> syncComponents = new HashSet<SyncComponent>();

    /**
     * Defaults to ResolveWithRemote; as a public field, callers may replace it.
     */
    public IStateConflictResolver StateConflictResolver = IStateConflictResolver.ResolveWithRemote;

    /** Events */
    public static final String EVENT_DRALATEC_SYNC_INITIALIZED = "sync_init";

    /** Consts */
    public static final String SYNC_DB_KEY_PREFIX = "dralatec.sync.";

    // ------------------- Singelton & initialization ------------------- //
    private static DralatecSync instance = null;

    public static DralatecSync getInstance() {
        synchronized(DralatecSync.class) {
            if (instance == null) {
                instance = new DralatecSync();
            }
        }

        return instance;
    }

    /**
     * Repeat calls only log and return, so the flags passed the first time stay in force. The
     * flags are stored before the components are initialized because the readiness checks read
     * them.
     */
    public synchronized void initialize(boolean metaDataSyncEnabled, boolean stateSyncEnabled) {
        if (initialized) {
            DralatecUtils.LogDebug(TAG, "Dralatec Sync can't be initialized twice !");
            return;
        }

        DralatecUtils.LogDebug(TAG, "Dralatec Sync is initializing...");

        this.metaDataSyncEnabled = metaDataSyncEnabled;
        this.stateSyncEnabled = stateSyncEnabled;
        // Registering lets the @Subscribe handlers below receive Highway and meta-data events
        // until onStateSyncShutdown unregisters.
        BusProvider.getInstance().register(this);
        initializeComponents();

        initialized = true;

        announceInitialized();
    }

    // ------------------- Initialization ------------------- //
    public synchronized void checkComponentsReady() {
        pendingComponents--;

        if (allComponentsReady()) {

            if (this.metaDataSyncEnabled) {
                MetaDataSyncer.getInstance().startSync();
            } else {
                DralatecUtils.LogDebug(TAG, "Skipping meta-data sync (configuration)");
            }

            if (this.stateSyncEnabled) {
                // With both syncs on, state sync is deferred until onMetaDataSyncFinished, so it
                // runs only after meta-data has been applied.
                if (!this.metaDataSyncEnabled) {
                    StateSyncer.getInstance().startSync();
                } else {
                    DralatecUtils.LogDebug(TAG, "Skipping state sync (waiting for meta-data to sync)");
                }
            } else {
                DralatecUtils.LogDebug(TAG, "Skipping state sync (configuration)");
            }

        }
    }

    public synchronized void finalizeMetaDataSync() {
        // There is nothing to finalize when meta-data sync is off or already finished. Otherwise
        // MetaDataSyncer retries applying any server data it holds.
        if (!this.metaDataSyncEnabled || MetaDataSyncer.getInstance().isFinished()) {

            DralatecUtils.LogDebug(TAG, "Decided not to finalize meta-data sync, no need.");

            return;
        }

        MetaDataSyncer.getInstance().finalizeSync();
    }


    private synchronized boolean allComponentsReady() {
        return pendingComponents == 0;
    }

    // ------------------- State ------------------- //
    public synchronized void sendStateSyncEvent(String eventName, JSONObject eventData) {
        if (this.stateSyncEnabled) {
            StateSyncer.getInstance().sendEvent(eventName, eventData);
        }

    }

    public synchronized void resetState() {
        if (this.stateSyncEnabled) {
            StateSyncer.getInstance().resetState();
        }
    }

    // ------------------- Events ------------------- //
    public void onMetaDataSyncShutdown() {
        // Called from MetaDataSyncer's shutdown after a 403. Clearing the flag lets a state sync
        // that was waiting for meta-data start, if the components are ready.
        this.metaDataSyncEnabled = false;
        syncStateIfReady();
    }

    public void onStateSyncShutdown() {
        this.stateSyncEnabled = false;

        // Components are notified first; the bus unregistration that follows stops all three
        // @Subscribe handlers, including the network-disconnect handler.
        for (SyncComponent comp : getSyncComponents()) {
            comp.onStateSyncShutdown();
        }

        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent event) {
        // While meta-data sync is on and unfinished, starting state sync is left to
        // onMetaDataSyncFinished.
        if (!this.metaDataSyncEnabled || MetaDataSyncer.getInstance().isFinished()) {
            syncStateIfReady();
        }
    }

    @Subscribe
    public void onMetaDataSyncFinished(MetaDataSyncFinishedEvent event) {
        syncStateIfReady();
    }

    @Subscribe
    public void onNetworkDisconnected(HighwayNetworkDisconnectedEvent event) {
        if (stateSyncEnabled) {
            StateSyncer.getInstance().onNetworkDisconnected();
        }
    }

    private synchronized void syncStateIfReady() {
        // Both conditions must hold: state sync is enabled and every added component has reported
        // ready.
        if (stateSyncEnabled && allComponentsReady()) {
            DralatecUtils.LogDebug(TAG, "Decided to sync state.");
            StateSyncer.getInstance().startSync();
        } else {
            DralatecUtils.LogDebug(TAG, "Decided not to sync state. mSyncState: " + stateSyncEnabled + " allComponentsReady: " + allComponentsReady());
        }
    }

    // ------------------- Operations ------------------- //
    private void announceInitialized() {
        DralatecUtils.LogDebug(TAG, "Dralatec Sync is initialized!");

        BusProvider.getInstance().post(new DralatecSyncInitializedEvent());
        // The same milestone is also sent to Highway as a sync_init event with empty data.
        DralatecHighway.getInstance().sendEvent(EVENT_DRALATEC_SYNC_INITIALIZED, new JSONObject());
    }

    /**
     * Config is always added, while the economy and profile components are added only when Highway
     * reports those services, so pendingComponents ends between 1 and 3.
     */
    private void initializeComponents() {
        DralatecUtils.LogDebug(TAG, "Adding valid Sync components");

        // DralatecSync:Config
        addComponent(new ConfigSyncComponent());

        // DralatecSync:DralatecEconomy
        if (HighwayRequests.isEconomyAvailable()) {
            addComponent(new EconomySyncComponent());
        }

        // DralatecSync:DralatecProfile
        if (HighwayRequests.isProfileAvailable()) {
            addComponent(new ProfileSyncComponent());
        }

        // Components are initialized only after all of them are added, so pendingComponents
        // already holds the full count by then.
        for (SyncComponent comp : syncComponents) {
            comp.initialize();
        }
    }

    public Collection<SyncComponent> getSyncComponents() {
        // Callers get a read-only view of the live set, not a copy.
        return Collections.unmodifiableCollection(syncComponents);
    }

    private void addComponent(SyncComponent comp) {
        syncComponents.add(comp);
        pendingComponents++;
    }

    public synchronized boolean isStateSyncAvailable() {
        return stateSyncEnabled;
    }

    public synchronized boolean isMetaDataSyncAvailable() {
        return metaDataSyncEnabled;
    }
}
