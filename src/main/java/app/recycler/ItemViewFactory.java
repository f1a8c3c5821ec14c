/*
 * Base for footer view factories. It keeps a Context and a background color resource id (0 means
 * none), and each subclass inflates a new view on every createView call.
 */
package app.recycler;

import android.content.Context;
import android.view.View;

public abstract class ItemViewFactory {
    protected int backgroundColor = 0;
    protected Context context;

    public ItemViewFactory(Context context) {
        this.context = context;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    protected abstract View createView();

}
