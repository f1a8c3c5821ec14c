/*
 * Inflates the FOOTER_LOADING_MORE footer layout and paints it with the set color resource, if one
 * was given.
 */
package app.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.fenrivel.hulovpn.R;

import utils.ColorUtils;

public class LoadingMoreFooterFactory extends ItemViewFactory {

    public LoadingMoreFooterFactory(Context context) {
        super(context);
    }

    @Override
    protected View createView() {
        View footerView = LayoutInflater.from(context).inflate(R.layout.layout_recycler_foot_loading_more, null, false);
        // A value of 0 means no color was set, and the layout's own background stays.
        if (backgroundColor != 0) {
            footerView.setBackgroundColor(ColorUtils.getColor(context, backgroundColor));
        }
        return footerView;
    }

}
