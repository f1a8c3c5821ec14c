/*
 * Robolectric test that opens the main screen in test mode, taps its title and checks the ad list
 * that opens. Each row is matched with the AdSession in its tag. Its status text must agree with
 * that session's status. The row count must equal the four configured ad lists together. A loaded
 * row of adType 2 is then clicked, and the test waits for its session to reach status 5.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.hulovpn.ui.AdViewListActivity;
import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.views.pulltorefresh.PullToRefreshRecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.ads.AdSession;
import app.settings.RemoteConfigManager;

/**
 * Test mode: a tap on the main title opens the list of every configured ad unit with its state,
 * and a tap on a loaded unit shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AdStatusListTest {
    @BeforeClass
    public static void start() {
        AppDriver.startBackend(null);
        // Set once for the class, before any activity is launched.
        SwanApplication.setTestMode(true);
    }

    @Test
    public void titleTapListsEveryUnitAndShowsALoadedOne() {
        MainActivity main = AppDriver.launchMainController().get();
        main.findViewById(R.id.tvTitle).performClick();
        AdViewListActivity list = AppDriver.waitStarted(AdViewListActivity.class, 1000);
        assertNotNull(list);
        RecyclerView rows = ((PullToRefreshRecyclerView) list.findViewById(R.id.ptrList)).getRecyclerView();
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        List<String> ids = new ArrayList<>();
        View loaded = null;
        // Only laid-out children are visited; the 2000 dp screen height keeps every row laid out,
        // so the count can match.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            AdSession session = (AdSession) row.getTag();
            ids.add(((TextView) row.findViewById(R.id.tvAdUnitId)).getText().toString());
            String status = ((TextView) row.findViewById(R.id.tvStatus)).getText().toString();
            // Only status 2 is expected to read as loaded; any other status must show the
            // not-loaded text.
            assertEquals(session.status == 2 ? "加载成功" : "未加载", status);
            // Keeps the first loaded row of adType 2 as the one to click.
            if (session.status == 2 && session.adType == 2 && loaded == null) {
                loaded = row;
            }
        }
        assertEquals(config.admobAds.size() + config.unityAds.size() + config.ironSourceAds.size() + config.maxAds.size(), ids.size());
        assertNotNull(loaded);
        AdSession shown = (AdSession) loaded.getTag();
        loaded.performClick();
        // Waits up to 2 s for the click to drive the session to status 5, the state a show leaves.
        AppDriver.waitFor(() -> shown.status == 5, 2000);
        assertEquals(5, shown.status);
    }
}
