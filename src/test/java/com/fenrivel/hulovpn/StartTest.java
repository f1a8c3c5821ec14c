/*
 * Runs the launcher path up to the main screen against the backend started with null data, then
 * checks that the status line shows the loading-finished text and that five servers were loaded.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.fenrivel.hulovpn.ui.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.ServerListManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void startBackend() {
        AppDriver.startBackend(null);
    }

    @Test
    public void launcherReachesMainScreenWithServersLoaded() {
        MainActivity main = AppDriver.launchToMain();
        assertNotNull(main);
        TextView status = main.findViewById(R.id.tvStatus);
        assertEquals(main.getString(R.string.main_server_loading_finish), status.getText().toString());
        // Five is the count the backend's default data yields; a change there changes this number.
        assertEquals(5, ServerListManager.getInstance().serverList.size());
    }
}
