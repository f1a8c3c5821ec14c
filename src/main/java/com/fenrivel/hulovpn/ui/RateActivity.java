/*
 * Asks for a star rating and records each time the page is shown. initViews increments a persisted
 * show count and stores the current time. Confirming with zero stars shows a hint and keeps the
 * page open. A full five stars stores a rated flag and hands off to RateUtils.rateApp before
 * closing, and any other rating just closes.
 */
package com.fenrivel.hulovpn.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.base.BaseActivity;

import app.util.RateUtils;

import app.prefs.impl.ContextInitializer;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Des: 评分页
 */

public class RateActivity extends BaseActivity {

    private TextView cancelView;
    private TextView sureView;
    private MaterialRatingBar ratingBar;
    private TextView hintView;
    /**
     * Both settings objects are built from the same activity; rate and app keys are written
     * through them separately.
     */
    private ContextInitializer rateSettings;
    private ContextInitializer appSettings;

    public static void start(Context context) {
        Intent starter = new Intent(context, RateActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void initViews() {
        rateSettings = new ContextInitializer(activity);
        // 累积弹框次数
        int count = rateSettings.getInt("show_rate_count");
        rateSettings.putInt("show_rate_count", count + 1);
        // 记录本次弹框时间
        rateSettings.putLong("rate_last_time", System.currentTimeMillis());
        appSettings = new ContextInitializer(activity);
    }

    @Override
    protected void initClickListeners() {
        cancelView.setOnClickListener(this);
        sureView.setOnClickListener(this);
        ratingBar.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(MaterialRatingBar ratingBar, float rating) {
                // The hint stays visible while the rating is zero, and hides as soon as any star
                // is set.
                if (rating <= 0) {
                    hintView.setVisibility(View.VISIBLE);
                } else {
                    hintView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void findViews() {
        cancelView = (TextView) findViewById(R.id.tvCancel);
        sureView = (TextView) findViewById(R.id.tvSure);
        ratingBar = (MaterialRatingBar) findViewById(R.id.rbRate);
        hintView = (TextView) findViewById(R.id.tvHint);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_rate);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Clicks are handled only when the inherited clickable flag allows it, checked after the
        // base onClick has run.
        if (clickable) {
            switch (v.getId()) {
                case R.id.tvCancel: {
                    finish();
                    break;
                }
                case R.id.tvSure: {
                    // Only a rating of 5 or more records the flag; for example 4.5 closes without
                    // writing anything.
                    if (ratingBar.getRating() <= 0) {
                        hintView.setVisibility(View.VISIBLE);
                    } else if (ratingBar.getRating() >= 5) {
                        // 记录不再评分
                        appSettings.putBoolean("rate_have_rated", true);
                        RateUtils.rateApp(activity);
                        finish();
                    } else {
                        finish();
                    }
                    break;
                }
            }
        }
    }

    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
