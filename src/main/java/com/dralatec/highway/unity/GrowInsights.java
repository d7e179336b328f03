/*
 * Connects the library's insights singleton to Unity. Initializing registers a listener that
 * forwards each of four refresh and init callbacks as a message to the Unity object
 * "InsightsEvents", and a getter returns the current user insights as JSON text.
 */
package com.dralatec.highway.unity;

import com.dralatec.highway.lite.insights.InsightsEventListener;
import com.dralatec.highway.lite.insights.UserInsights;
import com.unity3d.player.UnityPlayer;

public class GrowInsights {

    public static void initGrowInsights() {

        // The qualified name is needed because this class shares the simple name GrowInsights with
        // the library singleton.
        com.dralatec.highway.lite.insights.GrowInsights.getInstance().initialize(new InsightsEventListener() {
            @Override
            public void onInsightsRefreshStarted() {
                // The Unity method called has the same name as the callback, and the message
                // argument is empty.
                UnityPlayer.UnitySendMessage("InsightsEvents", "onInsightsRefreshStarted", "");
            }

            @Override
            public void onInsightsRefreshFinished() {
                UnityPlayer.UnitySendMessage("InsightsEvents", "onInsightsRefreshFinished", "");
            }

            @Override
            public void onInsightsRefreshFailed() {
                UnityPlayer.UnitySendMessage("InsightsEvents", "onInsightsRefreshFailed", "");
            }

            @Override
            public void onGrowInsightsInitialized() {
                UnityPlayer.UnitySendMessage("InsightsEvents", "onGrowInsightsInitialized", "");
            }
        });
    }

    public static String getUserInsights() {
        UserInsights dralatecUserInsights = com.dralatec.highway.lite.insights.GrowInsights.getInstance().getUserInsights();
        // The JSON object is turned into a String so the caller gets a plain string.
        return dralatecUserInsights.toJSONObject().toString();
    }

}
