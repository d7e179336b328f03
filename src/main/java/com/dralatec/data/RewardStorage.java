/*
 * Builds each key from the prefix, the reward id and a field suffix, reads it from
 * KeyValueStorage, and parses the stored string as a number.
 */
package com.dralatec.data;

import android.text.TextUtils;

/**
 * Reads the stored counters of a reward; a reward never given reads as 0.
 */
public class RewardStorage {
    private static final String DB_KEY_PREFIX = "dralatec.rewards.";

    public static long getLastGivenTimeMillis(String rewardId) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + rewardId + ".lastGiven");
        // A missing or empty value gives 0, and a value that is not a number throws
        // NumberFormatException. For example, "gem" with "1" stored under timesGiven gives 1.
        return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }

    public static int getTimesGiven(String rewardId) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + rewardId + ".timesGiven");
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    public static int getLastSeqIdxGiven(String rewardId) {
        String value = KeyValueStorage.getValue(DB_KEY_PREFIX + rewardId + ".seqIdx");
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }
}
