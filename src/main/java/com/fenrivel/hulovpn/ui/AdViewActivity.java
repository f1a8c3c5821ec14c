/*
 * Entry point for the ad status list: start launches AdViewListActivity, not this activity, from
 * any Context.
 */
package com.fenrivel.hulovpn.ui;

import android.content.Context;
import android.content.Intent;

import com.fenrivel.hulovpn.base.BaseActivity;

public class AdViewActivity extends BaseActivity {
    /**
     * Opens the ad status list (AdViewListActivity).
     */
    public static void start(Context activity) {
        activity.startActivity(new Intent(activity, AdViewListActivity.class));
    }
}
