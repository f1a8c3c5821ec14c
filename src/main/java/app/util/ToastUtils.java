/*
 * Shows centered toasts on the application context after reducing the text from HTML to plain text
 * with HtmlUtils; empty or null text shows nothing. Only the long variant falls back to posting on
 * the main looper when showing fails on the calling thread.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.fenrivel.hulovpn.SwanApplication;

import app.log.AppLog;

public abstract class ToastUtils {
    public static void showShortToast(String str) {
        if (!TextUtils.isEmpty(str)) {
            str = HtmlUtils.fromHtml(str).toString();
            showCentered(str, Toast.LENGTH_SHORT);
        }
    }

    public static void showLongToast(String str) {
        if (!TextUtils.isEmpty(str)) {
            str = HtmlUtils.fromHtml(str).toString();
            try {
                showCentered(str, Toast.LENGTH_LONG);
            } catch (Exception e) {
                // A thread without a looper can't show a toast, so it is shown on the main thread.
                final String text = str;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showCentered(text, Toast.LENGTH_LONG);
                    }
                });
                AppLog.error(e);
            }
        }
    }

    private static void showCentered(String text, int duration) {
        // Using the application context means no activity reference is needed, so the toast can be
        // raised from any code that has text to show.
        Toast toast = Toast.makeText(SwanApplication.getInstance().getApplicationContext(), text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
