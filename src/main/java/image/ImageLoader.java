/*
 * Static helpers that hand a URL, asset path or drawable resource id to Glide. Glide loads it into
 * the given ImageView, tied to the context's lifecycle.
 */
package image;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads images into views through Glide. Asset paths use the file:///android_asset/ form.
 */
public abstract class ImageLoader {
    public static void loadUrl(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * Same call as loadUrl; Glide reads the asset-path form like any URL.
     */
    public static void loadAsset(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    public static void loadResource(Context context, int resId, ImageView imageView) {
        Glide.with(context).load(resId).into(imageView);
    }
}
