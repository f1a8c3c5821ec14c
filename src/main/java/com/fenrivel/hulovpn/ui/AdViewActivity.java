package com.fenrivel.hulovpn.ui;

import android.content.Context;

import com.fenrivel.hulovpn.base.BaseActivity;

public class AdViewActivity extends BaseActivity {
    /**
     * Does nothing, so calling it opens no screen.
     */
    public static void start(Context activity) {
    }
}
