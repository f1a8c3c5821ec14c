/*
 * Lists single servers (HaloServer) with a flag, the country and city, a type tag and a check mark
 * on the selected index. A server whose id is zero or below is drawn as the fastest-server entry.
 * A tap passes the server to ServerListManager.setConnectionMode, posts it on the default
 * EventBus, and finishes the screen when the context is an Activity. selectedIndex is set from
 * outside and takes effect on the next bind.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.ui.model.HaloServer;

import app.recycler.BaseLoadMoreAdapter;
import app.settings.ServerListManager;
import image.ImageLoader;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

public class ServerListAdapter extends BaseLoadMoreAdapter {

    private Context context;
    private int selectedIndex = 0;

    public ServerListAdapter(Context context) {
        this.context = context;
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
    public int getDataViewType(int position) {
        items.get(position);
        // Every position gets view type 1, so createDataViewHolder builds a ServerViewHolder for
        // each data row and bindDataItem's type check passes.
        return 1;
    }

    @Override
    public void bindDataItem(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ServerViewHolder) {
            ServerViewHolder vh = (ServerViewHolder) viewHolder;
            HaloServer server = (HaloServer) items.get(position);
            if (server != null) {
                // A positive id marks a real server. Zero or below is the fastest-server entry.
                if (server.id > 0) {
                    String title = server.serverCountryCode + " - " + server.serverCity;
                    vh.titleView.setText(title);
                    // The type is upper-cased, and a non-empty server tag follows after two
                    // spaces. For example, type "free" with tag "hot" gives "FREE  HOT".
                    // serverType must not be null.
                    String tag = server.serverType.toUpperCase();
                    if (!TextUtils.isEmpty(server.serverTag)) {
                        tag += "  " + server.serverTag.toUpperCase();
                    }
                    vh.tagView.setText(tag);
                    // Same asset flag lookup as the group list: code "jp" loads flagicons/JP.png.
                    // The country code must not be null.
                    String flagPath = "file:///android_asset/flagicons/" + server.serverCountryCode.toUpperCase(Locale.US) + ".png";
                    ImageLoader.loadUrl(context, flagPath, vh.flagView);
                } else {
                    vh.titleView.setText(R.string.main_fastest_server);
                    // The tag is cleared so a recycled row from a real server shows no leftover
                    // tag.
                    vh.tagView.setText("");
                    ImageLoader.loadResource(context, R.drawable.ico_earth, vh.flagView);
                }

                // The mark is hidden first because holders are recycled. INVISIBLE keeps its
                // space, so checked and unchecked rows line up.
                vh.selectView.setVisibility(View.INVISIBLE);
                if (position == selectedIndex) {
                    vh.selectView.setVisibility(View.VISIBLE);
                }
                // The server is stored on the row, so the click handler acts on the server bound
                // there at tap time.
                vh.itemView.setTag(server);
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HaloServer server = (HaloServer) view.getTag();
                        ServerListManager.getInstance().setConnectionMode(server);
                        EventBus.getDefault().post(server);

                        // The list closes only when the adapter was built with an Activity
                        // context. The mode is still set and the event posted either way.
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        // View type 0 builds the smart row from item_server_smart. Any other type builds a
        // ServerViewHolder.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_server_smart, parent, false);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new SmartViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_server_list, parent, false);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ServerViewHolder(itemView);
        }
    }

    /**
     * Does not trigger a redraw; the mark moves once rows are bound again.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    class ServerViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView tagView;
        ImageView flagView;
        ImageView selectView;

        public ServerViewHolder(View rootView) {
            super(rootView);
            titleView = (TextView) rootView.findViewById(R.id.tvTitle);
            tagView = (TextView) rootView.findViewById(R.id.tvTag);
            flagView = (ImageView) rootView.findViewById(R.id.ivCountryFlag);
            selectView = (ImageView) rootView.findViewById(R.id.ivSelect);
        }
    }

    /**
     * Holder for the item_server_smart layout. It looks up only a title and a select mark, and
     * bindDataItem does not fill it.
     */
    class SmartViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView selectView;

        public SmartViewHolder(View rootView) {
            super(rootView);
            titleView = (TextView) rootView.findViewById(R.id.tvTitle);
            selectView = (ImageView) rootView.findViewById(R.id.ivSelect);
        }
    }
}
