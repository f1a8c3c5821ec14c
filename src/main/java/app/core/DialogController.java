/*
 * Shows and hides one lazily created loading dialog for a given context, logging any exception
 * from show or dismiss instead of letting it propagate.
 */
package app.core;

import android.content.Context;

import app.log.AppLog;
import com.fenrivel.hulovpn.views.LoadingDialog;

public class DialogController {
    private Context context;
    private LoadingDialog dialog = null;

    public DialogController(Context context) {
        this.context = context;
    }

    public void showDialog() {
        if (dialog == null) {
            dialog = new LoadingDialog(context);
        }
        try {
            dialog.show();
        } catch (Exception e) {
            AppLog.error(e.toString());
        }
    }

    public void dismissDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                // Dropping the reference makes the next showDialog build a new dialog.
                dialog = null;
            }
        } catch (Exception e) {
            AppLog.error(e.toString());
        }

    }
}
