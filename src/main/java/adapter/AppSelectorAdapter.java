package adapter;

import android.content.Context;
import android.widget.ImageView;

/**
 * Binds one item of a CoverView into the ImageView the view made for it.
 */
public abstract class AppSelectorAdapter {
    public abstract void bindItem(Context context, ImageView imageView, Object item);
}
