package com.dralatec.highway.events;

import org.json.JSONArray;

/**
 * Carries the names of the meta-data the server asked for in its connect answer.
 */
public class ProcessServerNeededMetaEvent {
    private JSONArray neededData;

    public ProcessServerNeededMetaEvent(JSONArray neededData) {
        // The array is stored as passed, not copied, so every handler shares it.
        this.neededData = neededData;
    }

    public JSONArray getNeededData() {
        return neededData;
    }
}
