/*
 * Shows the ad slots held by the interstitial, banner, ad unit, rewarded and native managers in
 * one RecyclerView. findViews builds the toolbar, list view and adapter. initViews then wires the
 * adapter and fills it once. With pull-to-refresh switched off, nothing on this screen reloads the
 * list afterwards.
 */
package com.fenrivel.hulovpn.ui;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.adapter.AdStatusAdapter;
import adunit.AdUnitManager;
import rewarded.RewardedManager;

import interstitial.InterstitialManager;
import banner.BannerManager;
import nativead.NativeManager;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.base.BaseActivity;
import com.fenrivel.hulovpn.views.pulltorefresh.PullToRefreshRecyclerView;
import com.fenrivel.hulovpn.views.pulltorefresh.PullToRefreshResultType;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class AdViewListActivity extends BaseActivity {
    private PullToRefreshRecyclerView listView;
    private AdStatusAdapter adapter;

    /**
     * Takes primary then secondary lists from each manager in a fixed order: interstitial, banner,
     * ad unit, rewarded, native. The raw List lets items of different types share one adapter, and
     * empty manager lists simply add nothing.
     */
    private void loadAdItems() {
        List allAdViews = new ArrayList<>();
        

        allAdViews.addAll(InterstitialManager.getInstance().primaryAds);
        allAdViews.addAll(InterstitialManager.getInstance().secondaryAds);

        allAdViews.addAll(BannerManager.getInstance().primaryAds);
        allAdViews.addAll(BannerManager.getInstance().secondaryAds);

        allAdViews.addAll(AdUnitManager.getInstance().primaryAds);
        allAdViews.addAll(AdUnitManager.getInstance().secondaryAds);

        allAdViews.addAll(RewardedManager.getInstance().primaryAds);
        allAdViews.addAll(RewardedManager.getInstance().secondaryAds);

        allAdViews.addAll(NativeManager.getInstance().primaryAds);
        allAdViews.addAll(NativeManager.getInstance().secondaryAds);

        // The list contents are copied here, so slots added or removed in the managers later do
        // not change what the adapter holds.
        adapter.setItems(allAdViews);
    }

    @Override
    protected void initViews() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        listView.getRecyclerView().setLayoutManager(layoutManager);
        // adapter is created in findViews, which must run before this line.
        listView.getRecyclerView().setAdapter(adapter);
        // Swipe-to-refresh is off and the view is marked as loaded before any items are set.
        listView.getLayoutSwipeRefresh().setEnabled(false);
        listView.setRefreshResult(PullToRefreshResultType.LOAD_SUCCESS);
        loadAdItems();
    }

    @Override
    protected void initClickListeners() {

    }

    @Override
    protected void findViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Fixed, unlocalized title.
        getSupportActionBar().setTitle("Test");

        listView = (PullToRefreshRecyclerView) findViewById(R.id.ptrList);

        adapter = new AdStatusAdapter(activity);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_adview_list);
    }

    @Override
    public void onClick(View view) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
