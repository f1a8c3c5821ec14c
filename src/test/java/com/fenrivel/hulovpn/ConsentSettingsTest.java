/*
 * Runs with German locale qualifiers. Static flags on ConsentInformation, set before launch, make
 * consent required and a form available while the consent update fails. It then checks that the
 * main screen still loads servers with ads not yet requestable, and that the About screen's GDPR
 * row appears and, once clicked, lets ads be requested.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenrivel.hulovpn.ui.AboutActivity;
import com.fenrivel.hulovpn.ui.MainActivity;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.settings.ServerListManager;

/**
 * Consent outside the priority countries: the update at start fails without holding the app
 * back, and the Settings row opens the consent form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class ConsentSettingsTest {
    @BeforeClass
    public static void start() {
        // Null is passed as the backend data here.
        AppDriver.startBackend(null);
    }

    @Test
    public void settingsRowOpensTheConsentForm() {
        // The flags are set before the main controller is built so that the first consent update
        // at start already sees them.
        ConsentInformation.consentRequired = true;
        ConsentInformation.formAvailable = true;
        ConsentInformation.failUpdate = true;
        MainActivity main = AppDriver.launchMainController().get();
        assertTrue(ServerListManager.getInstance().hasServers());
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(main);
        assertFalse(consent.canRequestAds());

        main.findViewById(R.id.ivMore).performClick();
        AboutActivity about = AppDriver.waitStarted(AboutActivity.class, 1000);
        View row = about.findViewById(R.id.layoutGdpr);
        // The row becomes visible asynchronously, so the test waits up to 1 s before asserting.
        AppDriver.waitFor(() -> row.getVisibility() == View.VISIBLE, 1000);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        // waitFor's boolean result is asserted, so the test fails if the form click has not
        // enabled ad requests within 1 s.
        assertTrue(AppDriver.waitFor(consent::canRequestAds, 1000));
    }
}
