/*
 * Creates the empty FrameLayout holder for the footer row, which BaseLoadMoreAdapter then fills
 * with a view for the current status.
 */
package app.recycler;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import utils.ColorUtils;

public class FooterViewFactory extends ContextViewFactory {

    private int backgroundColor;

    public FooterViewFactory(Context context) {
        super(context);
    }

    protected RecyclerView.ViewHolder createFooterViewHolder() {
        FrameLayout frameLayout = new FrameLayout(context);
        // Matching the parent's width while wrapping height lets the footer span the row and size
        // to the view placed in it.
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (backgroundColor > 0) {
            frameLayout.setBackgroundColor(ColorUtils.getColor(context, backgroundColor));
        }
        return new FooterViewHolder(frameLayout);
    }

    /**
     * Because this is an inner class, each holder keeps a reference to the factory that created
     * it.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
