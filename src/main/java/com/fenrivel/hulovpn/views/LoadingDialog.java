package com.fenrivel.hulovpn.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A small spinner that blocks the screen while work runs.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
