/*
 * Each value sits under "dralatec.levelup.worlds." plus the world id plus the field name.
 */
package com.dralatec.levelup.data;

import com.dralatec.data.KeyValueStorage;

/**
 * Reads the stored completion and assigned reward of a world.
 */
public class WorldStorage {
    private static final String DB_KEY_PREFIX = "dralatec.levelup.worlds.";

    public static boolean isCompleted(String worldId) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + worldId + ".completed");
        return Boolean.parseBoolean(value);
    }

    public static String getAssignedReward(String worldId) {
        // The value is returned as stored with no default, so whatever KeyValueStorage gives for a
        // missing key comes straight through.
        return KeyValueStorage.getValue(DB_KEY_PREFIX + worldId + ".assignedReward");
    }
}
