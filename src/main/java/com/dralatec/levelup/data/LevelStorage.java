/*
 * Each value sits under the prefix plus the level id plus a field, stored as a decimal string. For
 * example, level "l1"'s play count is under "dralatec.levelup.levels.l1.timesPlayed".
 */
package com.dralatec.levelup.data;

import android.text.TextUtils;

import com.dralatec.data.KeyValueStorage;

/**
 * Reads the stored play counts and durations of a level; a level never played reads as 0.
 */
public class LevelStorage {
    private static final String DB_KEY_PREFIX = "dralatec.levelup.levels.";

    public static int getTimesPlayed(String levelId) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + levelId + ".timesPlayed");
        // A stored value that is not a number makes parseInt throw NumberFormatException, and
        // nothing here catches it.
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    public static int getTimesStarted(String levelId) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + levelId + ".timesStarted");
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    public static long getLastDurationMillis(String levelId) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + levelId + ".lastDuration");
        return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }

    /**
     * Fastest and slowest read 0 until something is stored, so a 0 here can't be told apart from a
     * stored zero.
     */
    public static long getFastestDurationMillis(String levelId) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + levelId + ".fastest");
        return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }

    public static long getSlowestDurationMillis(String levelId) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + levelId + ".slowest");
        return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }
}
