package util;

import android.app.Activity;

import com.fenrivel.hulovpn.R;

import app.util.ToastUtils;

public abstract class BackPressHelper {
    private static final long EXIT_WINDOW_MS = 2000L;
    private static long lastPressTime = 0L;

    /**
     * True on a second press within two seconds; the first press shows a hint.
     */
    public static boolean shouldExit(Activity activity) {
        long now = System.currentTimeMillis();
        if (now - lastPressTime < EXIT_WINDOW_MS) {
            lastPressTime = 0L;
            return true;
        }
        lastPressTime = now;
        ToastUtils.showShortToast(activity.getString(R.string.main_press_again_exit));
        return false;
    }
}
