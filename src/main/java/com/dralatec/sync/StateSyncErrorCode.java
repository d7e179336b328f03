package com.dralatec.sync;

/**
 * Each constant's number is part of the emitted failure events, so renumbering a constant changes
 * the codes that receivers see.
 */
public enum StateSyncErrorCode {
    /**
     * getValue() is what goes out as errorCode in the state_sync_failed and state_reset_failed
     * events.
     */
    GENERAL_ERROR(0), SERVER_ERROR(1), UPDATE_STATE_ERROR(2), USER_ALREADY_CONNECTED(3);

    private int value;

    StateSyncErrorCode (int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
