/*
 * Inflates the layout for the FOOTER_END_EMPTY footer status with no parent view. The factory's
 * background color is never applied to it.
 */
package app.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.fenrivel.hulovpn.R;

public class EmptyEndFooterFactory extends ItemViewFactory {
    public EmptyEndFooterFactory(Context context) {
        super(context);
    }

    @Override
    protected View createView() {
        return LayoutInflater.from(context).inflate(R.layout.layout_recycler_end_empty, null, false);
    }
}
