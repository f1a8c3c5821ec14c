/*
 * Holds the Context that subclasses use to build header and footer holder views.
 */
package app.recycler;

import android.content.Context;

public abstract class ContextViewFactory {
    protected Context context;

    public ContextViewFactory(Context context) {
        this.context = context;
    }
}
