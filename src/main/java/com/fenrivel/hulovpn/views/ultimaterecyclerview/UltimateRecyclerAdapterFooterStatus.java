/*
 * Footer states of a list adapter, each paired with a fixed int code that getValue returns.
 */
package com.fenrivel.hulovpn.views.ultimaterecyclerview;

public enum UltimateRecyclerAdapterFooterStatus {
    FOOTER_DEFAULT(0),
    FOOTER_END(1),
    FOOTER_END_EMPTY(2),
    FOOTER_LOADING_FINISH(3),
    FOOTER_LOADING_MORE(4);

    private final int value;

    UltimateRecyclerAdapterFooterStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
