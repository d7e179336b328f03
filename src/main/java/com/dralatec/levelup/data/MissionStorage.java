/*
 * Each value sits under "dralatec.levelup.missions." plus the mission id plus the field name,
 * stored as a string.
 */
package com.dralatec.levelup.data;

import android.text.TextUtils;

import com.dralatec.data.KeyValueStorage;

/**
 * Reads the stored completion of a mission.
 */
public class MissionStorage {
    private static final String DB_KEY_PREFIX = "dralatec.levelup.missions.";

    public static boolean isCompleted(String missionId) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + missionId + ".completed");
        // parseBoolean is true only for "true", in any letter case, so a missing, empty or other
        // value reads as not completed.
        return Boolean.parseBoolean(value);
    }

    public static int getTimesCompleted(String missionId) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + missionId + ".timesCompleted");
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }
}
