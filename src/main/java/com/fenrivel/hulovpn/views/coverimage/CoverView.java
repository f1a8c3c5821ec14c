/*
 * Lays out one 24dp ImageView per data item in a horizontal row and lets the adapter bind each
 * icon.
 */
package com.fenrivel.hulovpn.views.coverimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import adapter.AppSelectorAdapter;

/**
 * A row of small icons, one per item, each slightly overlapping the one before it. The adapter
 * fills each icon.
 */
public class CoverView extends LinearLayout {
    private AppSelectorAdapter adapter;

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setAdapter(AppSelectorAdapter adapter) {
        this.adapter = adapter;
    }

    public void setData(List<?> data) {
        // 24dp converted to pixels: at density 2 this is 48 px.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < data.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            LayoutParams params = new LayoutParams(size, size);
            if (i > 0) {
                // Each icon after the first overlaps the previous one by a quarter, so 48 px icons
                // shift left by 12 px.
                params.leftMargin = -size / 4;
            }
            addView(imageView, params);
            // Without an adapter the icons are added but stay empty, so setAdapter has to come
            // before setData.
            if (adapter != null) {
                adapter.bindItem(getContext(), imageView, data.get(i));
            }
        }
    }
}
