/*
 * A LinearLayout that starts with its maximum width set to the screen width. Callers can replace
 * that width and set a dialog flag.
 */
package com.fenrivel.hulovpn.ui.adview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import util.ScreenUtils;

public class HaloNativeAdView extends LinearLayout {

    private int maxWidth = 0;
    private boolean showDialog = false;

    public HaloNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Runs from the constructor, so the screen-width default is in place before any setMaxWidth
     * call.
     */
    public void initView() {
        maxWidth = ScreenUtils.getScreenWidth(getContext());

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    /**
     * Replaces the screen-width default set in initView.
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }


    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }


    public interface NativeAdCallback {

    }

    public void setNativeAdCallback(NativeAdCallback nativeAdCallback) {

    }
}
