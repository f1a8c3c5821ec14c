package com.fenrivel.hulovpn.views;

import android.app.AlertDialog;
import android.content.Context;

import com.fenrivel.hulovpn.R;

/**
 * Two-button confirmation. OK runs onOk, Cancel runs onCancel when it is not null; either button
 * closes the dialog.
 */
public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(Context context) {
        super(context);
    }

    public void setContent(String title, String message, String okText, String cancelText, Runnable onOk, Runnable onCancel) {
        setTitle(title);
        setMessage(message);
        setButton(BUTTON_POSITIVE, okText, (dialog, which) -> {
            if (onOk != null) {
                onOk.run();
            }
        });
        setButton(BUTTON_NEGATIVE, cancelText, (dialog, which) -> {
            if (onCancel != null) {
                onCancel.run();
            }
        });
    }

    /**
     * Same as setContent; with showAdHint the message ends with a line saying an ad may show.
     */
    public void setContentWithAdHint(String title, String message, String okText, String cancelText, Runnable onOk,
                                     Runnable onCancel, boolean showAdHint) {
        if (showAdHint) {
            message = message + "\n\n" + getContext().getString(R.string.dialog_ad_hint);
        }
        setContent(title, message, okText, cancelText, onOk, onCancel);
    }
}
