/*
 * Kinds of meta-data sync failure, each with the integer reported as errorCode in failure events.
 */
package com.dralatec.sync;

public enum MetaDataSyncErrorCode {
    GENERAL_ERROR(0), SERVER_ERROR(1), UPDATE_MODEL_ERROR(2);

    private int value;

    MetaDataSyncErrorCode (int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
