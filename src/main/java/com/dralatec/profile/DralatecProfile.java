package com.dralatec.profile;

import com.dralatec.DralatecUtils;
import com.dralatec.highway.DralatecHighway;

import org.json.JSONObject;

/**
 * The profile module's entry point. Sign-in providers are not part of this program, so logging
 * out only tells the highway, which drops the social uid and reconnects.
 */
public class DralatecProfile {
    private static DralatecProfile instance = null;

    /**
     * The check and the creation run under the class lock, so concurrent first calls create only
     * one instance.
     */
    public static DralatecProfile getInstance() {
        synchronized (DralatecProfile.class) {
            if (instance == null) {
                instance = new DralatecProfile();
            }
        }

        return instance;
    }

    public void logoutFromAllProviders() {
        DralatecUtils.LogDebug("DRALATEC DralatecProfile", "Logging out from all providers");
        // Sent with empty data; no provider state is changed here.
        DralatecHighway.getInstance().sendEvent("pr_logout_finished", new JSONObject());
    }
}
