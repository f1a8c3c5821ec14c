/*
 * Shows alert dialogs with one or two buttons. Each button's click handler passes its runnable to
 * run, which skips null, so a caller can pass no action. AlertDialog closes itself after a button
 * is clicked, so the runnables need not dismiss it.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Plain alert dialogs. Each button runs its runnable (when not null); the dialog then closes.
 */
public abstract class DialogUtils {

    public static void showDialog(Context context, String title, String message, String buttonText, Runnable onOk) {
        // show needs a context that can hold a window, such as an activity.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, (dialog, which) -> run(onOk))
                .show();
    }

    /**
     * Shows the same one-button dialog as showDialog.
     */
    public static void showSingleDialog(Context context, String title, String message, String buttonText, Runnable onOk) {
        showDialog(context, title, message, buttonText, onOk);
    }

    public static void showDoubleDialog(Context context, String title, String message, String okText, String cancelText,
                                        Runnable onOk, Runnable onCancel) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, (dialog, which) -> run(onOk))
                .setNegativeButton(cancelText, (dialog, which) -> run(onCancel))
                .show();
    }

    /**
     * A null runnable turns a click into a plain close.
     */
    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
