package com.dralatec;

import android.util.Log;

/**
 * Logging helpers; debug lines are written only while DralatecConfig.logDebug is set.
 */
public class DralatecUtils {
    public static void LogDebug(String tag, String message) {
        if (DralatecConfig.logDebug) {
            Log.d(tag, message);
        }
    }

    /**
     * Errors are logged whatever DralatecConfig.logDebug is set to.
     */
    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }
}
