package com.fenrivel.hulovpn.views.ultimaterecyclerview;

/**
 * Reserved row types. Data rows use types below HEADER's value, and fromValue maps any of those
 * to NONE.
 */
public enum UltimateRecyclerAdapterStatus {
    NONE(-1),
    HEADER(1000),
    FOOTER(1001);

    private final int value;

    UltimateRecyclerAdapterStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static UltimateRecyclerAdapterStatus fromValue(int value) {
        for (UltimateRecyclerAdapterStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return NONE;
    }
}
