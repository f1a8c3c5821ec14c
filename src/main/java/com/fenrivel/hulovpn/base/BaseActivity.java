package com.fenrivel.hulovpn.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import app.core.DialogController;

/**
 * Base of every screen. onCreate runs the hooks in this order: initLayout (setContentView),
 * findViews (findViewById), initViews, initClickListeners (click listeners); then the activity is
 * registered on the EventBus until onDestroy.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    protected Activity activity;
    /**
     * RateActivity ignores every click while this is false.
     */
    protected boolean clickable = true;
    protected DialogController dialogHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        dialogHelper = new DialogController(this);
        initLayout();
        findViews();
        initViews();
        initClickListeners();
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // A screen without an @Subscribe method has nothing to receive.
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    protected void initLayout() {
    }

    protected void findViews() {
    }

    protected void initViews() {
    }

    protected void initClickListeners() {
    }

    @Override
    public void onClick(View v) {
    }
}
