/*
 * The outcome passed to PullToRefreshRecyclerView.setRefreshResult when a refresh ends.
 */
package com.fenrivel.hulovpn.views.pulltorefresh;

public enum PullToRefreshResultType {
    LOAD_SUCCESS
}
