/*
 * Lists ad sessions as rows that show name, label, ad unit id, load status and the time of that
 * status, and lets a tap on a loaded row show its ad. BaseLoadMoreAdapter holds the items list and
 * calls getDataCount, createDataViewHolder and bindDataItem. This class casts each item to
 * AdSession and fills an AdStatusViewHolder from the session's status and adType codes. On a tap
 * it hands the show call to whichever provider object on the session is non-null. The
 * constructor's context is cast to AppCompatActivity when an AdMob ad is shown, so it must be an
 * AppCompatActivity for those taps to work.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.ironsource.mediationsdk.IronSource;
import com.fenrivel.hulovpn.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.recycler.BaseLoadMoreAdapter;
import app.ads.AdSession;

public class AdStatusAdapter extends BaseLoadMoreAdapter {

    private Context context;
    private int lastPosition = 0;
    /**
     * One formatter is shared by every row. SimpleDateFormat is not thread-safe, but RecyclerView
     * binds rows on the UI thread, so only one bind uses it at a time.
     */
    private DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    public AdStatusAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getDataCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when items are inserted or removed and cannot
        // identify a session across list changes.
        return position;
    }

    @Override
    public void bindDataItem(RecyclerView.ViewHolder viewHolder, int position) {
        // Holders of any other type are left untouched.
        if (viewHolder instanceof AdStatusViewHolder) {
            final AdStatusViewHolder vh = (AdStatusViewHolder) viewHolder;

            final AdSession adSession = (AdSession) items.get(position);
            // The title reads as name(label), for example a session named "home" with label
            // "admob" shows "home(admob)".
            vh.title.setText(adSession.name + "(" + adSession.label + ")");
            vh.adUnitId.setText(adSession.adUnitId);
            // The failure text is hidden first because holders are recycled. Only the failed case
            // makes it visible again, so a reused row never keeps an old error.
            vh.failure.setVisibility(View.GONE);
            String status = "";
            // The time stays empty in the default case, so a not-loaded row shows no time.
            String showTime = "";
            // status: 1 loading, 2 loaded, 3 failed, anything else not loaded
            switch (adSession.status) {
                default:
                    status = "未加载";
                    break;
                case 1:
                    status = "加载中";
                    // Each case shows the time of its own stage as HH:mm:ss. For example, a
                    // session that became ready at 14:05:09 shows "14:05:09", taken from
                    // readyTime.
                    showTime = timeFormat.format(adSession.loadingTime);
                    break;
                case 2:
                    status = "加载成功";
                    showTime = timeFormat.format(adSession.readyTime);
                    break;
                case 3:
                    status = "加载失败";
                    showTime = timeFormat.format(adSession.loadFailTime);
                    // The error message is set only for failed sessions and is made visible on the
                    // next line.
                    vh.failure.setText(adSession.errorMessage);
                    vh.failure.setVisibility(View.VISIBLE);
                    break;
            }
            vh.status.setText(status);
            vh.time.setText(showTime);
            // The session is stored on the row, so the click handler reads the session bound to it
            // now and not one from an earlier bind of this recycled view.
            vh.itemView.setTag(adSession);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdSession tappedSession = (AdSession) view.getTag();

                    // Only ready sessions (status 2) react to a tap. Taps on rows that are
                    // loading, failed or not loaded do nothing.
                    if (tappedSession.status == 2){
                        // ad type: 2 interstitial, 3 rewarded, 4 other full-screen ad
                        switch (tappedSession.adType) {
                            // For an interstitial, providers are tried in this order, and the
                            // first non-null one ends the tap. At most one ad is shown per tap.
                            case 2:
                                if (tappedSession.getAdmobAd() != null) {
                                    tappedSession.getAdmobAd().interstitialAd.show((AppCompatActivity) context);
                                    return;
                                }
                                if (tappedSession.getUnityAd() != null) {
                                    return;
                                }
                                if (tappedSession.getMaxAd() != null) {
                                    return;
                                }
                                if (tappedSession.getIronSourceAd() != null) {
                                    // IronSource tracks its own ready state, so the show call is
                                    // skipped when it reports nothing ready. The tap still ends
                                    // here.
                                    if (IronSource.isInterstitialReady()) {
                                        IronSource.showInterstitial(tappedSession.getIronSourceAd().placementName);
                                    }
                                    return;
                                }
                                break;
                            case 3:
                                if (tappedSession.getAdmobAd() != null) {
                                    // AdMob's rewarded show call needs a reward listener, which is
                                    // supplied here along with the activity.
                                    tappedSession.getAdmobAd().rewardedAd.show((AppCompatActivity) context, new OnUserEarnedRewardListener() {
                                        @Override
                                        public void onUserEarnedReward(RewardItem rewardItem) {
                                            int rewardAmount = rewardItem.getAmount();
                                            String rewardType = rewardItem.getType();
                                        }
                                    });
                                    return;
                                }
                                if (tappedSession.getIronSourceAd() != null) {
                                    // Rewarded videos follow the same rule as interstitials: show
                                    // only when IronSource reports one available, keyed by the
                                    // session's placement name.
                                    if (IronSource.isRewardedVideoAvailable()) {
                                        IronSource.showRewardedVideo(tappedSession.getIronSourceAd().placementName);
                                    }
                                    return;
                                }
                                break;
                            case 4:
                                // For ad type 4 only an AdMob ad is checked. Any other provider
                                // falls through to break and nothing is shown.
                                if (tappedSession.getAdmobAd() != null) {
                                    tappedSession.getAdmobAd().fullScreenAd.show((AppCompatActivity) context);
                                    return;
                                }
                                break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_ad_view, parent, false);
        // Inflating without attaching leaves RecyclerView free to add the view itself. These
        // params make each row span the list's width and wrap its content height.
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AdStatusViewHolder(view);
    }

    /**
     * Looks up the five text views once per created holder, so each bind only sets text and
     * visibility.
     */
    class AdStatusViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView adUnitId;
        TextView status;
        TextView time;
        TextView failure;

        public AdStatusViewHolder(View rootView) {
            super(rootView);
            title = (TextView) rootView.findViewById(R.id.tvTitle);
            adUnitId = (TextView) rootView.findViewById(R.id.tvAdUnitId);
            time = (TextView) rootView.findViewById(R.id.tvTime);
            status = (TextView) rootView.findViewById(R.id.tvStatus);
            failure = (TextView) rootView.findViewById(R.id.tvFailure);
        }
    }
}
