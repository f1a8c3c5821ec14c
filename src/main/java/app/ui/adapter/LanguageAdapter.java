/*
 * Lists languages with at most one checked row and passes taps to LanguageClickListener. That
 * listener asks for confirmation; on confirm, LanguageSwitchRunnable tells the
 * OnLanguageSelectedListener and moves the check. selectedPosition and listener are
 * package-private so those two classes can read and set them directly. contextOf gives them the
 * private context.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.ui.model.LanguageItem;

import app.recycler.BaseLoadMoreAdapter;
import app.util.LanguageUtils;

public class LanguageAdapter extends BaseLoadMoreAdapter {

    /**
     * -1 matches no position, so no row is checked until a position is set.
     */
    int selectedPosition = -1;
    OnLanguageSelectedListener listener;
    private Context context;

    public LanguageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Static accessor that lets LanguageClickListener build strings and a dialog from the
     * adapter's private context.
     */
    static Context contextOf(LanguageAdapter adapter) {
        return adapter.context;
    }

    @Override
    public int getDataCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void bindDataItem(RecyclerView.ViewHolder viewHolder, int position) {

        if (!(viewHolder instanceof LanguageViewHolder)) {
            return;
        }

        LanguageViewHolder vh = (LanguageViewHolder) viewHolder;
        LanguageItem item = (LanguageItem) items.get(position);

        vh.titleView.setText(LanguageUtils.getLanguageName(item.languageCountry));
        // Resource id 0 clears the image, so unchecked rows show no mark even when their holder
        // was recycled from the checked row.
        vh.checkView.setImageResource(selectedPosition == position ? R.drawable.ico_check : 0);

        vh.layoutItem.setTag(item);
        // A new listener on each bind captures this row's current position. Selection changes
        // redraw all rows, which rebinds them, so the captured positions stay current.
        vh.layoutItem.setOnClickListener(new LanguageClickListener(this, position, item));
    }

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_language, parent, false);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new LanguageViewHolder(itemView);
    }

    public void setListener(OnLanguageSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws every row, so the old check is cleared and the new one is drawn.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder {
        View layoutItem;
        TextView titleView;
        ImageView checkView;

        public LanguageViewHolder(View view) {
            super(view);
            layoutItem = view.findViewById(R.id.layoutItem);
            checkView = (ImageView) view.findViewById(R.id.ivSelect);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
        }
    }

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(View view, LanguageItem item);
    }
}
