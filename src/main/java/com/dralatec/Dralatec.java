package com.dralatec;

/**
 * The game's secret, handed on to the highway layer by GrowHighwayBridge.
 */
public class Dralatec {
    /**
     * This stays null until something assigns it, and nothing in this class does.
     */
    public static String SECRET = null;
}
