/*
 * Full-size banner ad container. initView inflates layout_banner_full_ad into this LinearLayout,
 * points the skip label at a click listener that closes the host Activity, and creates an
 * AdController. When the view leaves the window, the controller is released and the ad content
 * area is emptied.
 */
package com.fenrivel.hulovpn.ui.adview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrivel.hulovpn.R;

import ads.AdController;

import util.ScreenUtils;

public class BannerFullAdView extends LinearLayout {

    private TextView skipAdView;
    private int maxWidth = 0;
    private LinearLayout adContentLayout;
    private boolean showDialog = false;
    private AdController adController;

    public BannerFullAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Runs from the constructor. maxWidth starts at the screen width until setMaxWidth replaces
     * it. Calling initView a second time adds a second inflated copy and replaces the controller.
     */
    public void initView() {
        maxWidth = ScreenUtils.getScreenWidth(getContext());
        adController = new AdController();

        View contentView = View.inflate(getContext(), R.layout.layout_banner_full_ad, null);
        skipAdView = contentView.findViewById(R.id.tvSkipAd);
        adContentLayout = contentView.findViewById(R.id.layoutAdContent);
        // These parameters replace the skip label's params from the layout file. They give it
        // wrap-content size and start gravity, which places it at the leading edge.
        LinearLayout.LayoutParams closeLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        closeLParams.gravity = Gravity.START;
        skipAdView.setLayoutParams(closeLParams);
        skipAdView.setOnClickListener(closeClickListener);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addView(contentView, lParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adController != null) {
            // The controller is released first. The content area is then cleared, so a detached
            // view holds no ad child views.
            adController.release();
        }
         adContentLayout.removeAllViews();
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    private OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // The Activity is finished only when the view's context is an Activity itself. Under a
            // ContextWrapper the click does nothing.
            if(v.getContext() instanceof Activity) {
                ((Activity) v.getContext()).finish();
            }
        }
    };


    private AdController.AdListener adListener = new AdController.AdListener() {

    };
}
