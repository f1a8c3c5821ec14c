/*
 * Shows a copy of ServerListManager's server list and checks the current server. Unlike the other
 * list screens, it has no static start helper. The toolbar arrow simply finishes the screen.
 */
package com.fenrivel.hulovpn.ui;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import app.settings.ServerListManager;
import app.ui.adapter.ServerListAdapter;

/**
 * Lists single servers. A row tap is handled in ServerListAdapter, which posts the server and
 * closes this screen; MainActivity then connects to it.
 */
public class ServerListActivity extends BaseActivity {
    private RecyclerView listView;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_server_list);
    }

    @Override
    protected void findViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_server_list);
        toolbar.setNavigationOnClickListener(v -> finish());
        listView = findViewById(R.id.rvList);
    }

    @Override
    protected void initViews() {
        // A fresh ArrayList, so later changes to the manager's list do not shift the rows shown
        // here.
        List servers = new ArrayList(ServerListManager.getInstance().serverList);
        ServerListAdapter adapter = new ServerListAdapter(this);
        // indexOf compares with equals and gives -1 when the current server is not in the copied
        // list.
        adapter.setSelectedIndex(servers.indexOf(ServerListManager.getInstance().getCurrentServer()));
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        adapter.setItems(servers);
    }
}
