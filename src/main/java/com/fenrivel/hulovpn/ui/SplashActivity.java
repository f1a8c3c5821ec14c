/*
 * Decides at launch whether to show a welcome ad, then hands off to MainActivity. initViews
 * registers an ad listener and hands ad SDK setup to AppExecutor. It then uses the country checks,
 * VPN state and cooldown to choose between navigateNext at once and tryShowAd. tryShowAd either
 * moves on, or requests an ad and runs a 1500 ms AnimatorSet as a timer. When the timer ends, the
 * welcome ad is tried, and a close, a show failure or a dismissal calls navigateNext. navigateNext
 * posts to the logo view and finishes this activity, launching MainActivity first only when none
 * is already in the stack.
 */
package com.fenrivel.hulovpn.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import app.core.ActivityTracker;

import ads.AdLoadListener;
import ads.AdLoader;
import ads.RewardedCallback;

import adsdk.ActivityRegistry;
import adsdk.InitCallback;

import app.log.AppLog;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.SwanApplication;
import com.fenrivel.hulovpn.base.BaseActivity;
import com.fenrivel.hulovpn.views.SpreadView;

import org.greenrobot.eventbus.Subscribe;

import app.ads.AdSession;

import app.prefs.impl.ContextInitializer;

import utils.AppExecutor;

import java.lang.ref.WeakReference;

import app.settings.AdManager;
import app.settings.RemoteConfigManager;
import app.settings.ServerListManager;

import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends BaseActivity {

    private ImageView logoView;
    private SpreadView spreadView;
    /**
     * Adds nothing beyond Handler. Its pending messages are cleared in onDestroy through
     * handlerRef.
     */
    private SplashHandler handler = new SplashHandler();
    private WeakReference handlerRef;
    /**
     * Static, so a value set by one splash instance is shared by every later one for the life of
     * the process. maxWaves is how many timer rounds the welcome ad gets before the splash gives
     * up.
     */
    private static int splashDelayMs = 1500;
    private static int maxWaves = 1;
    private AnimatorSet waveAnimator;
    /**
     * Rounds finished by the current timer. startWaveAnim resets it, and it is compared with
     * maxWaves after each round.
     */
    private int waveCount = 0;

    /**
     * initViews reads the from_activity extra. When it is false and the country check fails, the
     * static timer fields are reset to 1500 ms and one wave.
     */
    public static void startSplash(Context ctx, boolean fromActivity) {
        Intent it = new Intent(ctx, SplashActivity.class);
        it.putExtra("from_activity", fromActivity);
        ctx.startActivity(it);
    }

    /**
     * Registered on the shared AdLoader in initViews and removed in onDestroy, so an ad finishing
     * elsewhere moves this splash on only while the splash is alive.
     */
    private AdLoadListener adListener = new AdLoadListener() {
        @Override
        public void onAdLoaded() {

        }


        @Override
        public void onAdFinished() {
            navigateNext();
        }
    };

    /**
     * Goes straight on unless outOfAdShowTime is true, the heart animation is enabled and the user
     * has not paid. Otherwise it requests an ad and starts the wave timer, whose end is where the
     * ad is actually shown.
     */
    private void tryShowAd() {
        boolean heartAnimDisabled = RemoteConfigManager.getInstance().isHeartAnimDisabled();
        AppLog.log(MainActivity.class.getSimpleName(), "disableHeartAnim:" + heartAnimDisabled + " isOutOfAdShowTime" + AdManager.getInstance().outOfAdShowTime.get());
        if (!AdManager.getInstance().outOfAdShowTime.get() || heartAnimDisabled || ServerListManager.getInstance().isPaidPlan()) {
            navigateNext();
        } else {
            AppLog.log(MainActivity.class.getSimpleName(), "尝试等待3秒加载广告");
            // The load is requested before the timer starts, so the ad has a whole 1500 ms round
            // to arrive before showWelcomeAd is tried.
            AdLoader.getInstance().loadAd();
            startLogoAnim();
        }

    }

    private void startWaveAnim() {

        AppLog.log(SplashActivity.class.getSimpleName(), "startWaveAnim");
        // Each call starts a fresh count. The listener below goes on the set that startLogoAnim
        // has just built, so each set carries one listener, and a restarted round reuses it.
        waveCount = 0;
        waveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                waveCount++;
                // A false result means no welcome ad can be shown now. On true, the outcome
                // arrives through the callbacks below, and every one of them except onAdShown
                // moves on.
                boolean showWelcomeAdSuccess = AdLoader.getInstance().showWelcomeAd(SplashActivity.this, new RewardedCallback() {
                    @Override
                    public void onAdShown() {
                        AppLog.log(SplashActivity.class.getSimpleName(), "欢迎页展示广告");
                        spreadView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAdClosed(AdSession adSession) {
                        navigateNext();
                    }

                    @Override
                    public void onAdShowFailed(AdSession adSession) {
                        navigateNext();
                    }

                    @Override
                    public void onAdDismissed(AdSession adSession) {
                        navigateNext();
                    }
                });
                if (!showWelcomeAdSuccess) {
                    AppLog.log(SplashActivity.class.getSimpleName(), "欢迎页没有拉到广告");
                    // Worked case: with maxWaves 1, the first end makes waveCount 1, and 1 >= 1,
                    // so the splash leaves after a single 1500 ms round. With 3, the same set
                    // would be restarted for up to 4500 ms in total.
                    if (waveCount >= maxWaves) {
                        navigateNext();
                    } else {
                        // Null here means onDestroy has already cleared the set, so no further
                        // round starts.
                        if (waveAnimator != null) {
                            waveAnimator.start();
                        }
                    }
                }


            }

            // A cancel from startLogoAnim moves on to the next screen. Android also calls
            // onAnimationEnd after a cancel.
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                AppLog.log(SplashActivity.class.getSimpleName(), "oneWaveAnimSet onAnimationCancel");
                navigateNext();
            }

        });
        waveAnimator.start();
    }

    private void startLogoAnim() {
        if (waveAnimator != null) {
            waveAnimator.cancel();
        }
        long dur = 1500;
        // Alpha runs from 1 to 1, so the logo never changes. The set only measures 1500 ms, and
        // SpreadView supplies the visible motion.
        ObjectAnimator logoAnim = ObjectAnimator.ofFloat(logoView, "alpha", 1f, 1f);
        logoAnim.setDuration(dur);
        waveAnimator = new AnimatorSet();
        waveAnimator.play(logoAnim);
        waveAnimator.setDuration(dur);
        spreadView.setVisibility(View.VISIBLE);
        spreadView.startSpread();
        startWaveAnim();
    }

    @Override
    protected void initViews() {

        // Registered before any load is requested below, so an onAdFinished for this splash cannot
        // be missed.
        AdLoader.getInstance().addListener(adListener);
        handlerRef = new WeakReference(handler);
        boolean fromActivity = false;
        if (getIntent() != null) {
            fromActivity = getIntent().getBooleanExtra("from_activity", false);
        }
        AppLog.log(MainActivity.class.getSimpleName(), "fromActivity：" + fromActivity);
        if (!ServerListManager.getInstance().isCountryAllowed() && !fromActivity) {
            splashDelayMs = 1500;
            maxWaves = 1;
        }
        // SDK setup runs apart from the decision below, so tryShowAd can request an ad before
        // AdLoader reports that initialization is complete.
        AppExecutor.execute(this::initAds);
        // Every branch of this block ends in exactly one call, either tryShowAd or navigateNext.
        if (!ServerListManager.getInstance().isCountryAllowed()) {
            if (ServerListManager.getInstance().isExcludedCountry()) {
                AppLog.log(MainActivity.class.getSimpleName(), "本土模式，尝试先展示广告（sdk可能还在初始化）");
                tryShowAd();
            } else if (ServerListManager.getInstance().isRestrictedCountry()) {
                AppLog.log(MainActivity.class.getSimpleName(), "非目标国家开启连接vpn后可展示广告");
                tryShowAd();
            } else {
                if (ServerListManager.getInstance().serverState != 6) {
                    AppLog.log(MainActivity.class.getSimpleName(), "非目标国家，未连接vpn，展示广告");
                    tryShowAd();
                } else {
                    AppLog.log(MainActivity.class.getSimpleName(), "不符合展示");
                    navigateNext();
                }
            }
        } else {

            // In an allowed country an ad needs both serverState 6 and a passed cooldown for the
            // remote adReqAllGap. Failing either check moves straight on.
            if (ServerListManager.getInstance().isCountryAllowed()) {
                if (ServerListManager.getInstance().serverState == 6) {
                    AppLog.log(SplashActivity.class.getSimpleName(), "已连接vpn，符合目标国家，展示广告");
                    long adReqAllGap = RemoteConfigManager.getInstance().getAdReqAllGap();
                    if (AdManager.getInstance().isCooldownPassed(adReqAllGap)) {
                        AppLog.log(SplashActivity.class.getSimpleName(), "冷却时间已过，符合展示");
                        tryShowAd();
                    } else {
                        AppLog.log(SplashActivity.class.getSimpleName(), "冷却时间未到，不符合展示");
                        navigateNext();
                    }

                } else {
                    AppLog.log(SplashActivity.class.getSimpleName(), "不符合展示");
                    navigateNext();
                }
            } else {
                AppLog.log(SplashActivity.class.getSimpleName(), "不符合展示");
                navigateNext();
            }


        }
        // Cleared only after tryShowAd has read the flag, so a later splash in the same process
        // goes straight on unless the flag is set to true again.
        AdManager.getInstance().outOfAdShowTime.set(false);

    }

    private void initAds() {
        AppLog.log(MainActivity.class.getSimpleName(), "引导页，开始初始化ads startAds");
        initSdkAndAds();
    }

    private void initSdkAndAds() {
        // When AdLoader already reports that all SDKs are initialized, or the country is allowed,
        // nothing is initialized or loaded here.
        if (!AdLoader.getInstance().isAllInitSuccess()) {
            AppLog.log(MainActivity.class.getSimpleName(), "未全部初始化完成");
            if (!ServerListManager.getInstance().isCountryAllowed()) {
                AdLoader.getInstance().bindActivity(this);
                ContextInitializer preferenceStore = new ContextInitializer(SwanApplication.getAppContext());
                // Passed to init unchanged and also written to the log.
                boolean sdkInit = preferenceStore.getBoolean("first_init_sdk_v7");
                AppLog.log(MainActivity.class.getSimpleName(), "非目标国家，onCreate初始化广告" + sdkInit);
                AdLoader.getInstance().init(sdkInit, new InitCallback() {
                    @Override
                    public void onInitSuccess(String platform, String version) {

                        AppLog.log(MainActivity.class.getSimpleName(), "初始化回调，开始加载广告，非首次初始化:" + sdkInit + " hasAllInitSuccess:" + AdLoader.getInstance().isAllInitSuccess());
                        // The success callback can come from any thread, so loadAd is posted to
                        // the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                AdLoader.getInstance().loadAd();


                            }
                        });
                    }

                    @Override
                    public void onInitFail(String msg) {

                    }
                });
            }
        }


    }

    @Override
    protected void initClickListeners() {

    }

    @Override
    protected void findViews() {
        // findViewById needs the layout set in initLayout to be in place first.
        logoView = findViewById(R.id.ivLogo);
        spreadView = findViewById(R.id.spreadView);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the only result handled here, and it leaves the splash like the
        // other exits do.
        if (requestCode == 100) {
            navigateNext();
        }
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that it applies to the views created from
        // then on.
        setTheme(R.style.ActivityTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the listener gone, an ad that finishes after destruction cannot call navigateNext
        // on this activity.
        AdLoader.getInstance().removeListener(adListener);
        if (spreadView != null) {
            spreadView.stopSpread();
        }
        if (handlerRef != null && handlerRef.get() != null) {
            ((SplashHandler) handlerRef.get()).removeCallbacksAndMessages(null);
        }
        // The listener goes before the cancel, so a destroyed splash neither shows the welcome ad
        // nor moves on.
        if (waveAnimator != null) {
            waveAnimator.removeAllListeners();
            waveAnimator.cancel();
            waveAnimator = null;
        }
    }

    @SuppressWarnings("UnusedParameters")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the user cannot leave the splash with it. In this class only
        // navigateNext calls finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This registration repeats on every resume, not only the first.
        ActivityRegistry.getInstance().register(this);
    }


    /**
     * 主页面已在栈中时直接关闭，否则打开主页面后关闭
     */
    protected void navigateNext() {


        if (ActivityTracker.getInstance().countActivities(MainActivity.class) > 0) {
            // Both branches post to the logo view, so the finish runs on the main thread after the
            // current callback returns, even when an ad SDK or animation callback called
            // navigateNext.
            logoView.post(new Runnable() {
                @Override
                public void run() {

                    finish();
                }
            });
        } else {
            logoView.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.launch(activity);
                    finish();
                }
            });
        }

    }


    static class SplashHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

}
