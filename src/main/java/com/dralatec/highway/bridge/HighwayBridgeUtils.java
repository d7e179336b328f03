/*
 * Reflection and JSON helpers for the bridge. Class-presence checks decide which optional
 * components are built, the version lookup reads a module's VERSION field into the integration
 * versions registry, and two converters move two-level maps between JSONObject and HashMap form.
 */
package com.dralatec.highway.bridge;

import com.dralatec.DralatecUtils;
import com.dralatec.highway.GrowIntegrationVersions;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HighwayBridgeUtils {
    public static boolean isStoreComponentAvailable() {
        return isClassAvailable("com.dralatec.store.DralatecStore");
    }

    public static boolean isProfileComponentAvailable() {
        return isClassAvailable("com.dralatec.profile.DralatecProfile");
    }

    public static boolean isLevelUpComponentAvailable() {
        return isClassAvailable("com.dralatec.levelup.LevelUp");
    }

    /**
     * Class.forName also runs the class's static initializers. Only ClassNotFoundException is
     * caught, so other loading errors propagate to the caller.
     */
    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            DralatecUtils.LogDebug("DRALATEC HighwayBridgeUtils", "Valid component for relevant class name: " + className);
            return true;
        } catch (ClassNotFoundException e) {
            DralatecUtils.LogDebug("DRALATEC HighwayBridgeUtils", "Will skip this component. Can't find: " + className);
            return false;
        }
    }

    /**
     * Registers an integration named "dralatec." plus strName. The version is read from a static
     * VERSION field and defaults to "1" when the field is missing or not accessible. Nothing is
     * registered when the class is absent.
     */
    public static void addVersionToHighway(String strName, String className) {
        Class cls = null;
        String strVersion = "1";

        try {
            cls = Class.forName(className);
            // field.get(null) reads only a static field. A non-String value makes the cast throw
            // ClassCastException, which is not caught, and a null VERSION is registered as null.
            Field field = cls.getDeclaredField("VERSION");
            field.setAccessible(true);
            strVersion = (String) field.get(null);
        } catch (ClassNotFoundException e) {
            DralatecUtils.LogDebug("DRALATEC HighwayBridgeUtils", className + " class not found, skip adding version.");
            return;
        } catch (IllegalAccessException e) {
            DralatecUtils.LogDebug("DRALATEC HighwayBridgeUtils", e.getLocalizedMessage());
        } catch (NoSuchFieldException e) {
            DralatecUtils.LogDebug("DRALATEC HighwayBridgeUtils", cls.getSimpleName() + ".VERSION field not found.");
        }

        GrowIntegrationVersions.addIntegration("dralatec." + strName, strVersion);
    }

    /**
     * Top-level values must be JSONObjects; any other value makes getJSONObject throw, and that
     * key is logged and dropped. Example: {"a":{"x":1},"b":5} gives a map holding only a -> {x=1}.
     * Inner values are copied as is, so deeper objects stay JSONObjects.
     */
    public static HashMap<String, HashMap<String, Object>> hashFromJSON(JSONObject jsonVals) {
        HashMap<String, HashMap<String, Object>> vals = new HashMap<>();

        Iterator<String> keysIter = jsonVals.keys();
        while (keysIter.hasNext()) {
            String key = keysIter.next();

            try {
                JSONObject val = jsonVals.getJSONObject(key);
                HashMap<String, Object> subvals = new HashMap<>();

                Iterator<String> subkeysIter = val.keys();
                while (subkeysIter.hasNext()) {
                    String subkey = subkeysIter.next();
                    subvals.put(subkey, val.get(subkey));
                }

                vals.put(key, subvals);
            } catch (JSONException e) {
                DralatecUtils.LogError("DRALATEC HighwayBridgeUtils", "Couldn't add value of " + key + " to values JSONObject.");
            }
        }

        return vals;
    }

    /**
     * Reverses hashFromJSON one level down. A null inner map throws NullPointerException. An inner
     * entry that JSONObject.put rejects, such as a NaN double, is logged and left out while its
     * siblings are kept.
     */
    public static JSONObject jsonFromHash(HashMap<String, HashMap<String, Object>> vals) {
        JSONObject jsonVals = new JSONObject();

        for (String key : vals.keySet()) {
            HashMap<String, Object> val = vals.get(key);
            JSONObject subjsonVals = new JSONObject();

            for (String subkey : val.keySet()) {
                try {
                    subjsonVals.put(subkey, val.get(subkey));
                } catch (JSONException e) {
                    DralatecUtils.LogError("DRALATEC HighwayBridgeUtils", "Couldn't add value of " + subkey + " to values JSONObject.");
                }
            }

            try {
                jsonVals.put(key, subjsonVals);
            } catch (JSONException e) {
                DralatecUtils.LogError("DRALATEC HighwayBridgeUtils", "Couldn't add value of " + key + " to balances JSONObject.");
            }
        }

        return jsonVals;
    }
}
