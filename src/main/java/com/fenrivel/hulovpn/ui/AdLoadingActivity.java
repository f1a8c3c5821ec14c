/*
 * Waiting screen that tries to show an ad and then closes itself. initViews decides whether to
 * wait at all. When it waits, it preloads and starts a 1500 ms logo animation that calls showAd at
 * each end, restarting up to maxWaveCount times. It also schedules nextRunnable as a final attempt
 * after adWaitMillis. Each ad callback, a load failure, or a false showAd from nextRunnable leads
 * to finishActivity, and the back key is blocked meanwhile. onDestroy drops the pending runnable
 * and the animator's listeners so neither calls showAd afterwards.
 */
package com.fenrivel.hulovpn.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import ads.AdLoader;
import ads.AdLoadListener;
import ads.RewardedCallback;

import app.log.AppLog;

import interstitial.InterstitialManager;

import app.core.ActivityTracker;

import app.settings.AdManager;
import app.settings.RemoteConfigManager;
import app.settings.ServerListManager;

import app.ads.AdSession;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.base.BaseActivity;
import com.fenrivel.hulovpn.views.SpreadView;

import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.ThreadMode;

public class AdLoadingActivity extends BaseActivity {
    /**
     * Handler with no message handling of its own; it is used only to post delayed runnables.
     */
    static class WeakHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
    private WeakHandler handler = new WeakHandler();
    private ImageView logoView;
    /**
     * Raw weak reference to handler; each use checks get() for null first.
     */
    private WeakReference handlerRef;

    private SpreadView spreadView;

    private AnimatorSet waveAnimator;

    /**
     * A failed ad load closes the screen right away instead of waiting for the timers.
     */
    private AdLoadListener adLoadListener = new AdLoadListener() {
        @Override
        public void onAdLoaded() {

        }

        @Override
        public void onAdFailed() {
            finishActivity();
        }
    };

    //logo条动画的循环次数
    private int waveCount = 0;

    private static int adWaitMillis = 1500;//等待广告预加载的时间（毫秒），到时后尝试展示广告
    private static int maxWaveCount = 1;//logo动画最大次数
    /**
     * Set when a wave end gets true from showAd; nextRunnable then does nothing.
     */
    private boolean adShown = false;


    /**
     * Final attempt after adWaitMillis: unless a wave already showed an ad, it calls showAd once
     * more and closes the screen if that returns false.
     */
    private Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.log(AdLoadingActivity.class.getSimpleName(), "mNextRunnable");
            if (!adShown) {
                boolean showAd = AdLoader.getInstance().showAd(AdLoadingActivity.this, new RewardedCallback() {
                    @Override
                    public void onAdDismissed(AdSession ad) {
                        finishActivity();
                    }

                    @Override
                    public void onAdShowFailed(AdSession ad) {
                        finishActivity();
                    }

                    @Override
                    public void onAdShown(AdSession ad) {
                        finishActivity();
                    }
                });
                // Stops further wave runs from calling showAd a second time. The listener goes first,
                // since a cancel also calls onAnimationEnd.
                if (waveAnimator != null) {
                    waveAnimator.removeAllListeners();
                    waveAnimator.cancel();
                }
                if (!showAd) {
                    AppLog.log(AdLoadingActivity.class.getSimpleName(), "欢迎页没有拉到广告");
                    finishActivity();
                }
            }
        }
    };

    @Override
    protected void initViews() {
        AdLoader.getInstance().addListener(adLoadListener);
        handlerRef = new WeakReference(handler);
        // Overrides the static defaults to a 4500 ms wait and 3 wave runs. With 1500 ms per run,
        // the third wave end and nextRunnable both fall near 4500 ms.
        adWaitMillis = 1500 + 3000;
        maxWaveCount = 3;
        // State 6 goes through the country checks below; any other state goes straight to
        // checkAndLoadAd.
        if (ServerListManager.getInstance().serverState == 6) {
            //已经连接上vpn
            if (ServerListManager.getInstance().isCountryAllowed() || ServerListManager.getInstance().isExcludedCountry()) {
                //已连接vpn，符合国家或者本土模式，则展示广告
                AppLog.log(MainActivity.class.getSimpleName(), "已连接vpn，符合国家或者本土模式，展示广告");
                checkAndLoadAd();
            }
            else {
                //已连接vpn，但是不符合国家，或者不符合本土 模式，不展示广告
                AppLog.log(MainActivity.class.getSimpleName(), "不符合展示");
                finishActivity();
            }
        }
        else {
            checkAndLoadAd();
        }
        // Cleared after checkAndLoadAd has read it, so a later visit finishes at once unless the
        // flag is set true again.
        AdManager.getInstance().outOfAdShowTime.set(false);
    }

    @Override
    protected void initClickListeners() {

    }

    @Override
    protected void findViews() {
        logoView = (ImageView) findViewById(R.id.ivLogo);
        spreadView = (SpreadView) findViewById(R.id.spreadView);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_ad_loading);
    }

    @Override
    public void onClick(View view) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the user cannot leave before the ad attempt ends.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdLoader.getInstance().removeListener(adLoadListener);
        if (spreadView != null) {
            spreadView.stop();
        }
        // Removes the pending nextRunnable so it cannot call showAd on a destroyed activity.
        if (handlerRef != null && handlerRef.get() != null) {
            ((Handler) handlerRef.get()).removeCallbacksAndMessages(null);
        }
        if (waveAnimator != null) {
            // Same order as in nextRunnable, so cancelling here does not fire another showAd.
            waveAnimator.removeAllListeners();
            waveAnimator.cancel();
            waveAnimator = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as InterstitialManager's current activity on every resume.
        InterstitialManager.getInstance().setCurrentActivity(this);
    }

    private void startLogoAnim() {
        if (waveAnimator != null) {
            waveAnimator.cancel();
        }
        // Alpha runs from 1 to 1, so the logo does not visibly change. The animation only serves
        // as a 1500 ms timer between showAd attempts.
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(logoView, "alpha", 1f, 1f);
        alphaAnim.setDuration(1500);
        waveAnimator = new AnimatorSet();
        waveAnimator.play(alphaAnim);
        waveAnimator.setDuration(1500);
        // The spread effect runs until onDestroy stops it.
        spreadView.start();
        startWaveAnim();
    }

    private void checkAndLoadAd() {
        boolean disableHeartAnim = RemoteConfigManager.getInstance().isHeartAnimDisabled();
        AppLog.log(MainActivity.class.getSimpleName(), "disableHeartAnim:" + disableHeartAnim + " isOutOfAdShowTime" + AdManager.getInstance().outOfAdShowTime.get());
        // Waits only when outOfAdShowTime is true and remote config has not disabled the heart
        // animation; otherwise the screen closes at once.
        if (AdManager.getInstance().outOfAdShowTime.get() && !disableHeartAnim) {
            AppLog.log(MainActivity.class.getSimpleName(), "尝试等待3秒加载广告");
            AdLoader.getInstance().preload();
            startLogoAnim();
            // If the handler is gone, no final attempt is scheduled, and only the wave ends can
            // show an ad.
            if (handlerRef.get() != null) {
                ((Handler) handlerRef.get()).postDelayed(nextRunnable, adWaitMillis);
            }
        }
        else {
            finishActivity();
        }
    }

    private void startWaveAnim() {
        AppLog.log(AdLoadingActivity.class.getSimpleName(), "startWaveAnim");
        // The counter starts again for each new animation set.
        waveCount = 0;
        waveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // With maxWaveCount 3, end one counts 1 and restarts, and end two counts 2 and
                // restarts. End three counts 3 and stops, leaving nextRunnable to close the
                // screen.
                waveCount++;
                boolean showAd = AdLoader.getInstance().showAd(AdLoadingActivity.this, new RewardedCallback() {
                    @Override
                    public void onAdDismissed(AdSession ad) {
                        finishActivity();
                    }

                    @Override
                    public void onAdShowFailed(AdSession ad) {
                        finishActivity();
                    }

                    @Override
                    public void onAdShown(AdSession ad) {
                        finishActivity();
                    }
                });
                if (showAd) {
                    adShown = true; //代表已经尝试展示广告了
                    return;
                }
                AppLog.log(AdLoadingActivity.class.getSimpleName(), "欢迎页没有拉到广告");
                // A false showAd does not close the screen here; it only restarts the wave while
                // the count is below maxWaveCount.
                if (waveCount < maxWaveCount && waveAnimator != null) {
                    waveAnimator.start();
                }
            }
        });
        waveAnimator.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 100 closes the screen; other codes are ignored.
        if (requestCode == 100) {
            finishActivity();
        }
    }

    /**
     * Closes the screen 200 ms later through logoView's queue, whichever way the MainActivity
     * count check goes.
     */
    protected void finishActivity() {
        if (ActivityTracker.getInstance().countActivities(MainActivity.class) > 0) {
            logoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 200);
        }
        else {
            logoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 200);
        }
    }
}
