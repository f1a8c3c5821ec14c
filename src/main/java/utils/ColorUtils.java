/*
 * Thin wrapper resolving a color resource through ContextCompat for the given context.
 */
package utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

public abstract class ColorUtils {
    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }
}
