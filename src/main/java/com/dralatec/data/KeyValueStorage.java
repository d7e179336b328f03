package com.dralatec.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;

/**
 * String values kept in the app's shared preferences, so they survive restarts.
 */
public class KeyValueStorage {
    public static String SECRET = null;

    private static SharedPreferences getPreferences() {
        // The preferences are looked up on every call, and this throws if DralatecApp has no
        // context yet.
        return DralatecApp.getAppContext().getSharedPreferences("dralatec.keyvalue", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getValue(String key) {
        return getPreferences().getString(key, null);
    }

    public static void setValue(String key, String value) {
        // commit() writes synchronously, so the value is persisted when this returns.
        getPreferences().edit().putString(key, value).commit();
    }

    public static void deleteKeyValue(String key) {
        getPreferences().edit().remove(key).commit();
    }
}
