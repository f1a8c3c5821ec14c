/*
 * Shows the outcome of a connection attempt for one server, read from the launching intent. start
 * and open pack the server and an int state into extras. initViews reads them back and picks the
 * status text. When a country code is present, it also fills the server name and loads the flag
 * asset. finish posts BackFromReportEvent before closing, so the event goes out for the toolbar
 * arrow and for any other path that calls finish.
 */
package com.fenrivel.hulovpn.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.base.BaseActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;

import org.greenrobot.eventbus.EventBus;

import events.BackFromReportEvent;
import image.ImageLoader;

/**
 * The connection report for one server: state 6 shows it connected, any other state (4)
 * disconnected. Leaving returns to the main screen and posts BackFromReportEvent.
 */
public class ReportActivity extends BaseActivity {
    private TextView statusText;
    private TextView serverNameText;
    private ImageView countryFlag;

    public static void start(Context context, HaloServer server, int state) {
        open(context, server, state, false);
    }

    /**
     * initViews reads the server back with getSerializableExtra and casts it, so the extra has to
     * arrive as a serializable HaloServer.
     */
    public static void open(Context context, HaloServer server, int state, boolean adFinished) {
        Intent intent = new Intent(context, ReportActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("state", state);
        context.startActivity(intent);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_report);
    }

    @Override
    protected void findViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_report);
        toolbar.setNavigationOnClickListener(v -> finish());
        statusText = findViewById(R.id.tvStatus);
        serverNameText = findViewById(R.id.tvServerName);
        countryFlag = findViewById(R.id.ivCountryFlag);
    }

    @Override
    protected void initViews() {
        // A missing state falls back to 4. Only exactly 6 shows connected, so 5 or 0 also show
        // disconnected.
        int state = getIntent().getIntExtra("state", 4);
        statusText.setText(state == 6 ? R.string.main_connected : R.string.report_disconnected);
        HaloServer server = (HaloServer) getIntent().getSerializableExtra("server");
        // A missing server or country code leaves the name and flag as the layout defines them.
        if (server != null && server.serverCountryCode != null) {
            serverNameText.setText(server.serverCountryCode + " - " + server.serverCity);
            // Flag files are named by the upper-case code, so "jp" loads flagicons/JP.png.
            ImageLoader.loadAsset(this, "file:///android_asset/flagicons/" + server.serverCountryCode.toUpperCase() + ".png", countryFlag);
        }
    }

    @Override
    public void finish() {
        EventBus.getDefault().post(new BackFromReportEvent());
        super.finish();
    }
}
