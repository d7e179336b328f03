/*
 * Each value sits under "dralatec.levelup.scores." plus the score id plus ".latest" or ".record",
 * stored as a decimal string.
 */
package com.dralatec.levelup.data;

import android.text.TextUtils;

import com.dralatec.data.KeyValueStorage;

/**
 * Reads the stored latest and record values of a score.
 */
public class ScoreStorage {
    private static final String DB_KEY_PREFIX = "dralatec.levelup.scores.";

    public static double getLatestScore(String scoreId) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + scoreId + ".latest");
        // A missing or empty value reads 0.0, and parseDouble accepts forms such as "12.5" or
        // "1e3".
        return TextUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
    }

    public static double getRecordScore(String scoreId) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + scoreId + ".record");
        return TextUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
    }
}
