package com.dralatec.highway.lite.insights;

import org.json.JSONObject;

/**
 * The user's insights as the server computed them.
 */
public class UserInsights {
    /**
     * Held as given; toJSONObject returns this same object, not a copy.
     */
    private JSONObject insights;

    public UserInsights(JSONObject insights) {
        this.insights = insights;
    }

    public JSONObject toJSONObject() {
        return insights;
    }
}
