/*
 * Inflates the footer layout for FOOTER_DEFAULT with no parent view. It never applies the
 * background color set on the factory.
 */
package app.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.fenrivel.hulovpn.R;

public class DefaultFooterFactory extends ItemViewFactory {
    public DefaultFooterFactory(Context context) {
        super(context);
    }

    @Override
    protected View createView() {
        return LayoutInflater.from(context).inflate(R.layout.layout_recycler_foot_loading_default, null, false);
    }
}
