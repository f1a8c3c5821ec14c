/*
 * Shows app entries with an icon, a name and a check mark, and keeps the selection in the shared
 * AppSelectionManager.selectedPackages set, not in the adapter. Each bind checks that set, so the
 * check marks follow its contents at bind time, including changes made elsewhere. A tap adds or
 * removes the row's package name, then redraws the whole list.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.ui.model.SelectedApplicationItem;

import app.recycler.BaseLoadMoreAdapter;
import app.settings.AppSelectionManager;

public class AppSelectorAdapter extends BaseLoadMoreAdapter {
    private Context context;

    public AppSelectorAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getDataCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the item list changes.
        return position;
    }

    @Override
    public void bindDataItem(RecyclerView.ViewHolder viewHolder, int position) {

        if (!(viewHolder instanceof AppViewHolder)) {
            return;
        }

        final AppViewHolder vh = (AppViewHolder) viewHolder;
        final SelectedApplicationItem item = (SelectedApplicationItem) items.get(position);

        vh.nameView.setText(item.getShowName());

        // Clearing the image when an item has no icon stops a recycled row from still showing the
        // previous app's icon.
        if (item.icon != null) {
            vh.iconView.setImageDrawable(item.icon);
        } else {
            vh.iconView.setImageDrawable(null);
        }

        // Selection is matched by package name, so any two items with the same package name show
        // the same mark and toggle together.
        if (AppSelectionManager.getInstance().selectedPackages.contains(item.packageName)) {
            vh.selectView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ico_circle_check));
        } else {
            vh.selectView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ico_circle_un_check));
        }

        // The item is stored on the row layout, so the click handler works on the item bound to
        // this row at tap time.
        vh.itemLayout.setTag(item);
        vh.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedApplicationItem app = (SelectedApplicationItem) v.getTag();
                String packageName = app.packageName;
                // The tap toggles: a package already in the set is removed, otherwise it is added.
                if (AppSelectionManager.getInstance().selectedPackages.contains(packageName)) {
                    AppSelectionManager.getInstance().selectedPackages.remove(packageName);
                } else {
                    AppSelectionManager.getInstance().selectedPackages.add(packageName);
                }

                // Redraws every row, not only the tapped one, so every row sharing that package
                // name also updates its mark.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_app_selector, parent, false);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AppViewHolder(itemView);
    }


    class AppViewHolder extends RecyclerView.ViewHolder {

        View itemLayout;
        ImageView iconView;
        ImageView selectView;
        TextView nameView;

        public AppViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.layoutItem);
            iconView = (ImageView) view.findViewById(R.id.ivIcon);
            selectView = (ImageView) view.findViewById(R.id.ivSelect);
            nameView = (TextView) view.findViewById(R.id.tvName);
        }
    }
}
