package com.dralatec.highway;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of the highway client that takes part in its life cycle. Each step does nothing by
 * default, so a component overrides only what it does.
 */
public abstract class HighwayComponent {
    public void onStart() {
    }

    public void onNeededData(List<String> neededData) {
    }

    public boolean isConnected() {
        // A component that overrides neither method reports itself as not connected and not
        // blocking events.
        return false;
    }

    public boolean isBlockingEvents() {
        return false;
    }

    public void onShutdown() {
    }

    /**
     * The default adds nothing. An override may throw JSONException while writing.
     */
    public void addConnectExtraInfo(JSONObject extraInfo) throws JSONException {
    }
}
