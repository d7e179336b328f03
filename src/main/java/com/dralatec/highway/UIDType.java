package com.dralatec.highway;

/**
 * The kind of uid the highway gave: one tied to a social profile, or one tied to this device only.
 * getValue() is what is stored.
 */
public enum UIDType {
    SOCIAL(0), DEVICE_ONLY(1);

    private int value;

    UIDType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * The inverse of getValue: 0 gives SOCIAL and 1 gives DEVICE_ONLY. Any other number throws
     * instead of returning null.
     */
    public static UIDType fromValue(int value) {
        for (UIDType type : values()) {
            if (type.value == value) {
                return type;
            }
        }

        throw new IllegalArgumentException("Unknown uid type: " + value);
    }
}
