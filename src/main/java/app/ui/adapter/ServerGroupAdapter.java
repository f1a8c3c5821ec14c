/*
 * Lists server groups. Each group is a HaloServerTitle that holds its HaloServer list, and its row
 * shows a flag, the country and city, a tag with the server count and type, optional server names,
 * and a check on the selected index. A tap records the group in ServerListManager, posts it on the
 * default EventBus, and finishes the screen when the context is an Activity. A group of type "vip"
 * opens PaymentActivity instead unless ServerListManager reports a paid plan. selectedIndex and
 * showServerNames are set from outside and take effect on the next bind.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.SwanApplication;
import com.fenrivel.hulovpn.ui.PaymentActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.fenrivel.hulovpn.ui.model.HaloServerTitle;

import app.recycler.BaseLoadMoreAdapter;
import app.settings.ServerListManager;
import image.ImageLoader;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ServerGroupAdapter extends BaseLoadMoreAdapter {

    private Context context;
    private int selectedIndex = 0;
    /**
     * When true, each country row also lists the names of its servers.
     */
    private boolean showServerNames;

    public ServerGroupAdapter(Context context) {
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
        // Every position gets view type 0, so createDataViewHolder builds group rows for all data
        // items.
        items.get(position);
        return 0;
    }

    @Override
    public void bindDataItem(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof GroupViewHolder) {
            GroupViewHolder vh = (GroupViewHolder) viewHolder;
            HaloServerTitle serverGroup = (HaloServerTitle) items.get(position);

            if (serverGroup != null) {
                // connectType 1 marks a country group. Any other value is drawn as the
                // fastest-server entry with the earth icon and no tag.
                if (serverGroup.connectType == 1) {
                    String title = serverGroup.serverCountryCode + " - " + serverGroup.serverCity;
                    vh.titleView.setText(title);

                    // The flag is loaded from assets by the upper-cased country code. For example,
                    // code "de" loads flagicons/DE.png. The code must not be null.
                    String flagPath = "file:///android_asset/flagicons/" + serverGroup.serverCountryCode.toUpperCase(Locale.US) + ".png";
                    ImageLoader.loadUrl(context, flagPath, vh.flagView);

                    if (showServerNames) {
                        vh.groupView.setVisibility(View.VISIBLE);
                        // Names are joined with two spaces after each one. For example, servers
                        // "a1" and "a2" give "a1  a2  ".
                        StringBuffer serverNames = new StringBuffer();
                        for (HaloServer server : serverGroup.haloServers) {
                            serverNames.append(server.serverName);
                            serverNames.append("  ");
                        }

                        vh.groupView.setText(serverNames.toString());
                    } else {
                        vh.groupView.setVisibility(View.GONE);
                    }

                    // The tag starts with the server count. For example, three servers of type
                    // "vip" give "3  VIP". In test mode the first server's protocol follows after
                    // one more space, and the size check keeps an empty group from calling get(0).
                    String tag = serverGroup.haloServers.size() + "";
                    if (!TextUtils.isEmpty(serverGroup.serverType)) {
                        tag += "  " + serverGroup.serverType.toUpperCase();
                        if (SwanApplication.getInstance().isTestMode() && serverGroup.haloServers.size() > 0){
                            tag += " " + serverGroup.haloServers.get(0).serverProtocol;
                        }
                    }
                    vh.tagView.setText(tag);
                } else {
                    String title = context.getString(R.string.main_smart_connect_server);
                    vh.titleView.setText(R.string.main_fastest_server);
                    vh.tagView.setText("");
                    // The names line is hidden here so a recycled row that listed names does not
                    // keep them.
                    vh.groupView.setVisibility(View.GONE);
                    ImageLoader.loadResource(context, R.drawable.ico_earth, vh.flagView);
                }

                // Each row is reset to unchecked first because holders are recycled. Only the row
                // at selectedIndex then gets the check.
                vh.selectView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ico_circle_un_check));

                if (position == selectedIndex) {
                    vh.selectView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ico_circle_check));
                }

                // The group is stored on the row, so the click handler acts on the group bound
                // there at tap time.
                vh.itemView.setTag(serverGroup);
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HaloServerTitle serverGroup = (HaloServerTitle) view.getTag();
                        // The "vip" check is case-sensitive and does not fail on a null
                        // serverType, because the literal is the receiver.
                        if ("vip".equals(serverGroup.serverType)) {
                            if (!ServerListManager.getInstance().isPaidPlan()) {
                                // Without a paid plan the user is sent to the payment screen.
                                // Nothing is selected or posted, and this list stays open.
                                PaymentActivity.start(context);
                            } else {
                                ServerListManager.getInstance().selectTitle(serverGroup);
                                EventBus.getDefault().post(serverGroup);

                                // The picker closes only when the adapter was built with an
                                // Activity context. Otherwise the selection is still recorded and
                                // posted.
                                if (context instanceof Activity) {
                                    ((Activity) context).finish();
                                }
                            }

                        } else {
                            ServerListManager.getInstance().selectTitle(serverGroup);
                            EventBus.getDefault().post(serverGroup);

                            if (context instanceof Activity) {
                                ((Activity) context).finish();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        // View type 0 builds a group row. Any other type builds a placeholder row from
        // item_server_empty that bindDataItem leaves as inflated.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_server_group_list, parent, false);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new GroupViewHolder(itemView);
        } else {
            View emptyView = LayoutInflater.from(context).inflate(R.layout.item_server_empty, parent, false);
            emptyView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new EmptyViewHolder(emptyView);
        }
    }

    /**
     * Does not redraw anything; the new check appears once rows are bound again.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public void setShowServerNames(boolean showServerNames) {
        this.showServerNames = showServerNames;
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView tagView;
        TextView groupView;
        ImageView flagView;
        ImageView selectView;

        public GroupViewHolder(View rootView) {
            super(rootView);
            titleView = (TextView) rootView.findViewById(R.id.tvTitle);
            tagView = (TextView) rootView.findViewById(R.id.tvTag);
            groupView = (TextView) rootView.findViewById(R.id.tvServerGroup);
            flagView = (ImageView) rootView.findViewById(R.id.ivCountryFlag);
            selectView = (ImageView) rootView.findViewById(R.id.ivSelect);
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View emptyView) {
            super(emptyView);
        }
    }
}
