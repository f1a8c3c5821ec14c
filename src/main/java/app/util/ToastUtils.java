package app.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrivel.hulovpn.SwanApplication;

import app.log.AppLog;

public abstract class ToastUtils {
    public static void showShortToast(String str) {
        if (!TextUtils.isEmpty(str)) {
            str = HtmlUtils.fromHtml(str).toString();
            Toast makeText = Toast.makeText(SwanApplication.getInstance().getApplicationContext(), str, Toast.LENGTH_SHORT);
            makeText.setGravity(17, 0, 0);
            makeText.show();
        }
    }

    public static void showLongToast(String str) {
        if (!TextUtils.isEmpty(str)) {
            str = HtmlUtils.fromHtml(str).toString();
            try {
                Toast makeText = Toast.makeText(SwanApplication.getInstance().getApplicationContext(), str, Toast.LENGTH_LONG);
                makeText.setGravity(17, 0, 0);
                makeText.show();
            } catch (Exception e) {
                // A thread without a looper can't show a toast, so it is shown on the main thread.
                final String text = str;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast makeText2 = Toast.makeText(SwanApplication.getInstance().getApplicationContext(), text, Toast.LENGTH_LONG);
                        makeText2.setGravity(17, 0, 0);
                        makeText2.show();
                    }
                });
                AppLog.error(e);
            }
        }
    }
}
