package com.fenrivel.hulovpn.views;

import android.app.AlertDialog;
import android.content.Context;

import com.fenrivel.hulovpn.R;

import app.prefs.impl.ContextInitializer;

/**
 * Asks the user to accept the terms before the first connection. Accepting stores
 * "is_accept_protocol" and runs the accept action; refusing runs nothing.
 */
public class ProtocolDialog {
    private final Context context;
    private Runnable onAccept;

    public ProtocolDialog(Context context) {
        this.context = context;
    }

    public void setOnAccept(Runnable onAccept) {
        this.onAccept = onAccept;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_info)
                .setMessage(R.string.protocol_dialog_content)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                    new ContextInitializer(context).putBoolean("is_accept_protocol", true);
                    if (onAccept != null) {
                        onAccept.run();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }
}
