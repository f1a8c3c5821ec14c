/*
 * Lists ServerListManager's server groups and starts the check on the current one. initViews
 * copies the map's values into a list in the map's iteration order and finds the current group's
 * index by key. It also tells the adapter whether to show server names, which depends on test
 * mode. Row taps are left to the adapter.
 */
package com.fenrivel.hulovpn.ui;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.SwanApplication;
import com.fenrivel.hulovpn.base.BaseActivity;
import com.fenrivel.hulovpn.ui.model.HaloServerTitle;

import java.util.ArrayList;
import java.util.List;

import app.settings.ServerListManager;
import app.ui.adapter.ServerGroupAdapter;

/**
 * Lists the server groups (locations). A row tap is handled in ServerGroupAdapter, which selects
 * the group, posts it and closes this screen.
 */
public class ServerGroupActivity extends BaseActivity {
    private RecyclerView listView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ServerGroupActivity.class));
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_server_group);
    }

    @Override
    protected void findViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_server_list);
        toolbar.setNavigationOnClickListener(v -> finish());
        listView = findViewById(R.id.rvList);
    }

    /**
     * The check starts on the current group, matched by key; without one it stays on row 0.
     */
    @Override
    protected void initViews() {
        // Copying into a list gives the adapter positional access. Row order follows the iteration
        // order of the map's values.
        List<HaloServerTitle> titles = new ArrayList<>(ServerListManager.getInstance().serverTitles.values());
        HaloServerTitle currentTitle = ServerListManager.getInstance().currentTitle;
        ServerGroupAdapter adapter = new ServerGroupAdapter(this);
        // A null current title skips the loop entirely. Keys are compared with equals, so a
        // different title object with the same key still matches.
        for (int i = 0; currentTitle != null && i < titles.size(); i++) {
            if (titles.get(i).getKey().equals(currentTitle.getKey())) {
                // The first match wins: with keys [a, b, c] and current key b, index 1 is
                // selected.
                adapter.setSelectedIndex(i);
                break;
            }
        }
        // Server names show only in test mode, which comes from the "hulovpn.testMode" system
        // property or setTestMode.
        adapter.setShowServerNames(SwanApplication.getInstance().isTestMode());
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        adapter.setItems(titles);
    }
}
