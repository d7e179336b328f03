package com.dralatec;

/**
 * Global settings of the SDK.
 */
public class DralatecConfig {
    /**
     * Off by default. LogDebug reads it on every call, so a change takes effect at once.
     */
    public static boolean logDebug = false;
}
