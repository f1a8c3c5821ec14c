/*
 * Reads the current display width from the resources' metrics, in raw pixels or in dp.
 */
package util;

import android.content.Context;
import android.util.DisplayMetrics;

public abstract class ScreenUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Truncates: 1080 px at density 2.75 gives 392 dp.
        return (int) (metrics.widthPixels / metrics.density);
    }
}
