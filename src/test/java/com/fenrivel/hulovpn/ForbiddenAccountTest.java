/*
 * Starts the backend with data taken from ServerListLoadTest, then marks this device as blocked
 * and opens the main screen. It waits for a notice dialog carrying the backend's message. Its
 * positive button must start a VIEW intent for the backend's link and finish the main screen. A
 * freshly built MainActivity must show a new notice, not the old dialog.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.Intent;

import com.fenrivel.hulovpn.ui.MainActivity;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A device the backend refuses with 403: the notice with the backend's text and link.
 */
@RunWith(RobolectricTestRunner.class)
public class ForbiddenAccountTest {
    private static JsonObject data;

    @BeforeClass
    public static void startBackend() throws Exception {
        data = ServerListLoadTest.backendData();
        AppDriver.startBackend(data);
    }

    @Test
    public void forbiddenNoticeOpensItsLinkEndsEveryScreenAndShowsAgainOnResume() {
        ServerListLoadTest.blockThisDevice(data, "device-forbidden");
        MainActivity main = ServerListLoadTest.openMain();
        // The notice is expected to arrive asynchronously after start, within 10 s.
        assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This device has been blocked.", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link;
        // Other activities may have been started first, so started intents are popped until an
        // ACTION_VIEW one turns up; if none does, link becomes null and getAction throws.
        do {
            link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(link.getAction()));
        assertEquals("https://help.example/blocked", link.getDataString());
        assertTrue(main.isFinishing());

        // back in the app, the notice is there again
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, second);
        assertEquals("This device has been blocked.", shadowOf(second).getMessage().toString());
        assertTrue(second.isShowing());
    }
}
