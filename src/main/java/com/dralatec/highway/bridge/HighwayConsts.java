/*
 * Holds one shared key naming the store meta-data entry.
 */
package com.dralatec.highway.bridge;

public class HighwayConsts {
    public final static String STORE_META_DATA_KEY = "meta.storeinfo";
}
