package com.dralatec.highway;

import android.text.TextUtils;

/**
 * The game's key and secret, and the address of the highway server. The server's base URL is read
 * from the system property "dralatec.highway.url" and defaults to a port on this machine.
 */
public class HighwayConfig {
    /**
     * Set by GrowHighwayBridge.initialize from DralatecConfig.logDebug.
     */
    public static boolean logDebug = false;

    private static final String URL_PROPERTY = "dralatec.highway.url";
    private static final String DEFAULT_URL = "http://localhost:8642";

    private String gameKey = null;
    private String secret = null;

    private static HighwayConfig instance = null;

    public static HighwayConfig getInstance() {
        synchronized (HighwayConfig.class) {
            if (instance == null) {
                instance = new HighwayConfig();
            }
        }

        // The field is read outside the lock, but it is only created once, inside the lock.
        return instance;
    }

    /**
     * No check is made here. isInitialized stays false while either value is null or empty.
     */
    public void initialize(String gameKey, String secret) {
        this.gameKey = gameKey;
        this.secret = secret;
    }

    public boolean isInitialized() {
        return !TextUtils.isEmpty(gameKey) && !TextUtils.isEmpty(secret);
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getHighwayUrl() {
        // Read on every call, so a change to the property applies to the next URL built.
        return System.getProperty(URL_PROPERTY, DEFAULT_URL);
    }

    public String getFullHighwayUrl(String path) {
        // Joined with one slash. For example, "metaAndState" gives the base URL followed by
        // "/metaAndState", and a path that starts with "/" gives a double slash.
        return getHighwayUrl() + "/" + path;
    }

    public String getFullServicesUrl(String path) {
        return getHighwayUrl() + "/services/" + path;
    }
}
