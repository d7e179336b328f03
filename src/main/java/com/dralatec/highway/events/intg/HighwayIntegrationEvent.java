/*
 * Base for the named highway events: each subclass passes its fixed name up and fills extraInfo
 * through put, and setIntegration can add one more key afterwards. getExtraInfo returns the same
 * object it fills, so keys put later still show up in a JSONObject already handed out.
 */
package com.dralatec.highway.events.intg;

import com.dralatec.DralatecUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An integration's event, sent to the highway under its name with its extra info.
 */
public abstract class HighwayIntegrationEvent {
    private final String name;
    private final JSONObject extraInfo = new JSONObject();

    protected HighwayIntegrationEvent(String name) {
        this.name = name;
    }

    public void setIntegration(String integration) {
        put("integration", integration);
    }

    public String getName() {
        return name;
    }

    public JSONObject getExtraInfo() {
        return extraInfo;
    }

    protected void put(String key, Object value) {
        // A rejected put, such as a NaN or infinite number that org.json refuses, is logged and
        // skipped, so the event is still built without that key.
        try {
            extraInfo.put(key, value);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC HighwayIntegrationEvent", "Couldn't put " + key + " into " + name + ": " + e.getLocalizedMessage());
        }
    }
}
