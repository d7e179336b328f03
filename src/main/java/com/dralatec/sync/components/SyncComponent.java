package com.dralatec.sync.components;

import com.dralatec.sync.DralatecSync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A module that takes part in meta-data and state sync. Every step is neutral by default: no
 * meta-data, no state, no conflicts.
 */
public abstract class SyncComponent {
    public enum SyncResult { FAILED, FINISHED_UPDATED, FINISHED_NOT_UPDATED }

    public enum ResetResult { FAILED, FINISHED_UPDATED, FINISHED_NOT_UPDATED }

    public abstract String getName();

    /**
     * Reports the component ready to DralatecSync, exactly once.
     */
    public void initialize() {
        // A subclass that overrides initialize must still make this call once, as the default
        // does.
        DralatecSync.getInstance().checkComponentsReady();
    }

    /**
     * The default is always ready, which matches initialize reporting at once.
     */
    public boolean isReady() {
        return true;
    }

    public void fillMetaDataRequest(JSONObject request) throws JSONException {
    }

    public boolean needsUpdate(JSONObject serverData) {
        return false;
    }

    public SyncResult applyMetaData(JSONObject serverData) {
        return SyncResult.FINISHED_NOT_UPDATED;
    }

    public void onUpdated() {
    }

    public void onStateSyncShutdown() {
    }

    /**
     * True means no conflict, so the default never holds up a state sync.
     */
    public boolean hasNoConflicts(JSONArray needed) {
        return true;
    }

    public ResetResult resetState(JSONObject state) {
        return ResetResult.FINISHED_NOT_UPDATED;
    }

    public void clearState() {
    }

    public void putCurrentState(JSONObject state) {
    }

    public void putNeededState(JSONArray neededKeys, JSONObject state) {
    }
}
