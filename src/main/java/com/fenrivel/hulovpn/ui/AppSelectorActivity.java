/*
 * Shows AppSelectionManager's installed-app list in a RecyclerView and writes the selection back
 * when the screen closes. BaseActivity drives setup: initLayout sets the layout, findViews wires
 * the toolbar and list, then initViews fills the adapter. The toolbar arrow calls finish(), which
 * saves the manager's state and posts AppSelectionEvent before closing.
 */
package com.fenrivel.hulovpn.ui;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.base.BaseActivity;

import org.greenrobot.eventbus.EventBus;

import app.settings.AppSelectionManager;
import app.ui.adapter.AppSelectorAdapter;
import events.AppSelectionEvent;

/**
 * Lists the installed apps; a row tap toggles the app in AppSelectionManager. Leaving saves the
 * selection and tells Settings to redraw its icon strip.
 */
public class AppSelectorActivity extends BaseActivity {
    private RecyclerView listView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AppSelectorActivity.class));
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_app_selector);
    }

    @Override
    protected void findViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_app_selector);
        toolbar.setNavigationOnClickListener(v -> finish());
        listView = findViewById(R.id.rvList);
    }

    @Override
    protected void initViews() {
        AppSelectorAdapter adapter = new AppSelectorAdapter(this);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        adapter.setItems(AppSelectionManager.getInstance().apps);
    }

    /**
     * selectHandle 0 means no app is selected, which hides the strip in Settings.
     */
    @Override
    public void finish() {
        AppSelectionManager manager = AppSelectionManager.getInstance();
        // Derived from the set at close rather than tracked per tap: selecting two apps and then
        // clearing both still yields 0.
        manager.selectHandle = manager.selectedPackages.isEmpty() ? 0 : 1;
        // Saving before posting means a subscriber that reads the manager on this event sees the
        // updated handle.
        manager.save();
        EventBus.getDefault().post(new AppSelectionEvent());
        super.finish();
    }
}
