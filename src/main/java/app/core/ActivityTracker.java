/*
 * Keeps an ordered record of live activities and detects when the app moves between foreground and
 * background. Lifecycle callbacks push created activities and remove destroyed ones, and
 * startedCount counts activities started but not yet stopped. When that count rises from zero, the
 * ad manager is told the app is in front and, if its cooldown allows, a splash screen may be
 * launched. When the count falls back to zero, the ad manager is told the app went to the
 * background.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.log.AppLog;
import app.settings.AdManager;
import com.fenrivel.hulovpn.ui.AboutActivity;
import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.ReportActivity;
import com.fenrivel.hulovpn.ui.ServerGroupActivity;
import com.fenrivel.hulovpn.ui.ServerListActivity;
import com.fenrivel.hulovpn.ui.SplashActivity;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks all activities in application.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Static and shared by every instance; it is created lazily on the first push, so it is null
     * until some activity has been created.
     */
    private static Stack activityStack;
    private static ActivityTracker instance;

    /**
     * The stack is static, so any instance sees every tracked activity.
     */
    public static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    /**
     * Number of live activities of exactly this class.
     */
    public int countActivities(Class cls) {
        int count = 0;
        if (activityStack != null) {
            for (Object activity : activityStack) {
                if (activity.getClass() == cls) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Finishes every tracked activity, newest first.
     */
    public void finishAll() {
        if (activityStack != null) {
            // Iterates over a snapshot array, so removals caused by finishing activities cannot
            // disturb the loop.
            Object[] activities = activityStack.toArray();
            for (int i = activities.length - 1; i >= 0; i--) {
                ((Activity) activities[i]).finish();
            }
        }
    }

    public void push(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack();
        }
        activityStack.add(activity);
    }

    public Activity top() {
        // lastElement is the most recently created activity still alive, which need not be the
        // activity currently being started.
        return (Activity) activityStack.lastElement();
    }

    public void remove(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
        }
    }

    /**
     * Zero means no activity is between onStart and onStop, which this class treats as the app
     * being in the background.
     */
    private AtomicInteger startedCount = new AtomicInteger();
    private AtomicInteger resumedCount = new AtomicInteger();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        push(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Read before the increment at the end, so only the start that moves the count from zero
        // to one runs this block.
        if (startedCount.get() == 0) {
            // The check below matches screens by simple class name, so any class whose simple name
            // equals one of these five qualifies.
            AdManager.getInstance().foregroundFlag.set(true);
            // 第一次切换到前台就去执行检查
            if (top().getClass().getSimpleName().equals(MainActivity.class.getSimpleName()) || top().getClass().getSimpleName().equals(ReportActivity.class.getSimpleName())
                    || top().getClass().getSimpleName().equals(AboutActivity.class.getSimpleName()) || top().getClass().getSimpleName().equals(ServerListActivity.class.getSimpleName())
                    || top().getClass().getSimpleName().equals(ServerGroupActivity.class.getSimpleName())) {

                if (AdManager.getInstance().isCooldownSatisfied()) {
                    AppLog.log("ActivityStatusLifecycle", ">>>>>>>>>>>>>>>>>>>App切到前台，满足冷却时间");

                    AdManager.getInstance().cooldownExpired.set(true);
                    // On the other listed screens a splash is launched; on MainActivity only
                    // cooldownExpired is set.
                    if (!top().getClass().getSimpleName().equals(MainActivity.class.getSimpleName())) {
                        SplashActivity.startSplash(activity, true);
                    }
                }

            }
            // Called on every move to the foreground, whether or not a screen matched or the
            // cooldown passed.
            AdManager.getInstance().onForeground();
        }
        startedCount.incrementAndGet();
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decrementing first means the stop that takes the count from one to zero is the one that
        // marks the switch to the background.
        if (startedCount.decrementAndGet() == 0) {
            AppLog.log("ActivityStatusLifecycle", ">>>>>>>>>>>>>>>>>>>App切到后台");
            AdManager.getInstance().foregroundFlag.set(false);
            AdManager.getInstance().onBackground();

        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
}
