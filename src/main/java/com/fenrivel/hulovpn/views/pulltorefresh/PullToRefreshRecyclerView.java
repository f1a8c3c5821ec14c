/*
 * Wraps a RecyclerView in a SwipeRefreshLayout built in code, with both filling this frame.
 * Callers reach the inner views through the getters to set adapters and refresh listeners.
 */
package com.fenrivel.hulovpn.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A RecyclerView inside a SwipeRefreshLayout. Any refresh result ends the refresh indicator.
 */
public class PullToRefreshRecyclerView extends FrameLayout {
    private final SwipeRefreshLayout layoutSwipeRefresh;
    private final RecyclerView recyclerView;

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutSwipeRefresh = new SwipeRefreshLayout(context);
        recyclerView = new RecyclerView(context);
        // SwipeRefreshLayout takes one scrolling child and watches it to decide when a pull at the
        // top starts a refresh.
        layoutSwipeRefresh.addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(layoutSwipeRefresh, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public SwipeRefreshLayout getLayoutSwipeRefresh() {
        return layoutSwipeRefresh;
    }

    public void setRefreshResult(PullToRefreshResultType refreshResult) {
        layoutSwipeRefresh.setRefreshing(false);
    }
}
