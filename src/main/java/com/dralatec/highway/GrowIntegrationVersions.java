package com.dralatec.highway;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The versions of the integrated modules, sent with the connect request.
 */
public class GrowIntegrationVersions {
    private static Map<String, String> versions = new HashMap<String, String>();

    public static synchronized void addIntegration(String name, String version) {
        // A second call with the same name replaces the earlier version.
        versions.put(name, version);
    }

    public static synchronized JSONObject toJSONObject() {
        // Built under the class lock, so it never sees a put halfway.
        return new JSONObject(versions);
    }
}
