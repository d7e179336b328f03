/*
 * Holds one friend's profile id and two string-keyed maps: one of string values and one of numeric
 * records. The constructor reads them from a JSON object, and toJSONObject writes them back out.
 * Missing sections leave the maps empty, and a missing profileId leaves ProfileId as an empty
 * string.
 */
package com.dralatec.query;

import com.dralatec.DralatecUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendState {
    public String ProfileId;
    public Map<String, String> LastCompletedWorlds = new HashMap<String, String>();
    public Map<String, Double> Records = new HashMap<String, Double>();

    public FriendState(JSONObject json) {
        ProfileId = json.optString("profileId");

        // LastCompletedWorlds
        JSONObject worldsJson = json.optJSONObject("lastCompletedWorlds");
        if (worldsJson != null) {
            Iterator<String> iter = worldsJson.keys();

            while (iter.hasNext()) {
                String key = iter.next();

                // optString turns non-string values into text; for example, a number 3 is stored
                // as "3".
                String value = worldsJson.optString(key);
                LastCompletedWorlds.put(key, value);
            }
        }

        // Records
        JSONObject recordsJson = json.optJSONObject("records");
        if (recordsJson != null) {
            Iterator<String> iter = recordsJson.keys();

            while (iter.hasNext()) {
                String key = iter.next();

                // A value that can't be read as a number is stored as 0 rather than skipped. For
                // example, {"a":"x"} gives a→0.0.
                Double value = recordsJson.optDouble(key, 0);
                Records.put(key, value);
            }
        }
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("profileId", ProfileId);
            obj.put("lastCompletedWorlds", new JSONObject(LastCompletedWorlds));
            obj.put("records", new JSONObject(Records));
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC FriendState", "Unable to generate JSON from user's state: " + e.getLocalizedMessage());
            // Returns null rather than a partly filled object, so callers must check for it.
            return null;
        }

        return obj;
    }
}
