package ui.window;

import android.view.WindowManager;

public abstract class WindowCutoutHelper {
    /**
     * Sets the display cutout mode on a particular {@link WindowManager.LayoutParams}.
     *
     * @param attrs The layout params to set the mode on.
     * @param mode The mode to set.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attrs, int mode) {
        attrs.layoutInDisplayCutoutMode = mode;
    }
}
