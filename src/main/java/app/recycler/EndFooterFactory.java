/*
 * Inflates the FOOTER_END footer layout. If a background color resource was set, it resolves it
 * through ColorUtils and paints the view.
 */
package app.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.fenrivel.hulovpn.R;

import utils.ColorUtils;

public class EndFooterFactory extends ItemViewFactory {
    public EndFooterFactory(Context context) {
        super(context);
    }

    @Override
    protected View createView() {
        View footerView = LayoutInflater.from(context).inflate(R.layout.layout_recycler_end, null, false);
        // 0 is the field's default and means no color resource was given.
        if (backgroundColor != 0) {
            footerView.setBackgroundColor(ColorUtils.getColor(context, backgroundColor));
        }
        return footerView;
    }
}
