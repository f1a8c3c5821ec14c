/*
 * Marks this device as blocked in the backend data before opening the main screen. It then checks
 * three things: the refusal reaches the app's account status, a connect click shows the
 * country-limit dialog instead of connecting, and that dialog's OK finishes the main screen.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.fenrivel.hulovpn.ui.MainActivity;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.ServerListManager;

/**
 * A device the backend refuses with 401 (country limit).
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedAccountTest {
    private static JsonObject data;

    @BeforeClass
    public static void startBackend() throws Exception {
        data = ServerListLoadTest.backendData();
        AppDriver.startBackend(data);
    }

    @Test
    public void countryLimitShowsItsDialogAndOkEndsEveryScreen() {
        // This runs before openMain, so the block is already in the data when the app first
        // launches.
        ServerListLoadTest.blockThisDevice(data, "device-country-limit");
        MainActivity main = ServerListLoadTest.openMain();
        assertTrue(AppDriver.waitFor(() -> ServerListManager.getInstance().accountStatus == 100, 10000));
        assertEquals(1, ServerListManager.getInstance().serverState);

        main.findViewById(R.id.ivConnect).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.main_country_limit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the OK button left queued on the main looper, so the main screen's
        // finishing state can be checked at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
