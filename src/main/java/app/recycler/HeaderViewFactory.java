/*
 * Creates the FrameLayout holder that bindHeader fills with one header view. It spans the parent's
 * width and wraps its child's height.
 */
package app.recycler;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public class HeaderViewFactory extends ContextViewFactory {

    public HeaderViewFactory(Context context) {
        super(context);
    }

    protected RecyclerView.ViewHolder createHeaderViewHolder() {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new HeaderViewHolder(frameLayout);
    }

    /**
     * Because this is an inner class, each holder keeps a reference to its factory.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
