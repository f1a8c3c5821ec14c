/*
 * Robolectric tests that drive the settings screens from the main screen's buttons: the about
 * screen opened by the "more" button, share and email intents, the rating screen, bundled pages,
 * language choice, per-app selection and back-to-exit. Each UI test starts from
 * ServerListLoadTest.launchLoaded(), opens a screen by clicking a view, and picks up the started
 * activity or intent through AppDriver.startNext or the shadow application. Results are checked in
 * views, toasts and dialogs, and in the MMKV keys read back through MmkvSettingsStore. endRun
 * destroys the activities and sets the default locale back, because the language tests change it.
 * DeviceWithAppsApp lets two tests run with fake packages already installed.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.hulovpn.ui.AboutActivity;
import com.fenrivel.hulovpn.ui.AppSelectorActivity;
import com.fenrivel.hulovpn.ui.LanguageActivity;
import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.RateActivity;
import com.fenrivel.hulovpn.ui.TextActivity;
import com.fenrivel.hulovpn.ui.WebViewActivity;
import com.fenrivel.hulovpn.ui.WebViewMultipleActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.core.ActivityTracker;
import app.prefs.impl.ContextInitializer;
import app.prefs.impl.MmkvSettingsStore;
import app.settings.AppSelectionManager;
import app.settings.ServerListManager;
import app.util.LanguageUtils;

/**
 * Settings, language, per-app selection, rating, pages, back and exit, from the main
 * screen's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A device with two apps that use the internet and one that doesn't, installed before the app
     * starts.
     */
    public static class DeviceWithAppsApp extends SwanApplication {
        /**
         * The packages are installed before super.onCreate so they already exist when the app's
         * own start-up code runs; Notes asks for no internet permission and should be left out of
         * the app list.
         */
        @Override
        public void onCreate() {
            install(this, "org.example.chat", "Chat", true);
            install(this, "org.example.browser", "Browser", true);
            install(this, "org.example.notes", "Notes", false);
            super.onCreate();
        }
    }

    /**
     * Adds a package with a fixed label to Robolectric's package manager; when internet is true it
     * also requests INTERNET, marked as granted.
     */
    private static void install(Context context, String packageName, String label, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        if (internet) {
            info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @BeforeClass
    public static void startBackend() {
        AppDriver.startBackend(null);
    }

    @After
    public void endRun() {
        AppDriver.destroyActivities();
        Locale.setDefault(Locale.US);
    }

    /**
     * Opens the main screen with its list loaded, taps the "more" button and returns the
     * AboutActivity that this starts.
     */
    private static AboutActivity openSettings() {
        MainActivity main = ServerListLoadTest.launchLoaded();
        main.findViewById(R.id.ivMore).performClick();
        return AppDriver.startNext(AboutActivity.class);
    }

    /**
     * Takes the next started intent off the application's queue, so each call returns a different
     * one, and null once none is left.
     */
    private static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Searches only the rows the RecyclerView has laid out and returns the first layoutItem whose
     * texts contain the name, or null.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.layoutItem);
            if (AppDriver.texts(row).contains(name)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void moreButtonShowsVersionLanguageAndAccount() {
        AboutActivity about = openSettings();
        assertEquals("Version 1.0", AppDriver.text(about, R.id.tvVersion));
        assertEquals("Language: English", AppDriver.text(about, R.id.tvLanguage));
        assertEquals(about.getString(R.string.pay_free_account), AppDriver.text(about, R.id.tvAccount));
    }

    @Test
    public void shareAndEmailSendIntents() {
        AboutActivity about = openSettings();
        about.findViewById(R.id.layoutShare).performClick();
        // Share and email are sent through a chooser, so the real intent travels in the chooser's
        // EXTRA_INTENT extra.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(about.getString(R.string.about_share_content), share.getStringExtra(Intent.EXTRA_TEXT));

        about.findViewById(R.id.layoutEmail).performClick();
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The email intent sends with a "mailto:" selector; its subject joins the app version,
        // device country and device id.
        assertEquals("mailto:", email.getSelector().getDataString());
        assertEquals(Arrays.asList("support@mail.example"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        ServerListManager manager = ServerListManager.getInstance();
        assertEquals("Hulo VPN-" + manager.appVersionName + "-" + manager.deviceCountry + "-" + manager.deviceId + "-Feedback",
                email.getStringExtra(Intent.EXTRA_SUBJECT));

        // a device where nothing can take the mail
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.layoutEmail).performClick();
        assertEquals(about.getString(R.string.about_email_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensRatingScreenUntilRatedThenTheStore() {
        AboutActivity about = openSettings();
        about.findViewById(R.id.layoutRate).performClick();
        RateActivity rate = AppDriver.startNext(RateActivity.class);
        RatingBar stars = rate.findViewById(R.id.rbRate);

        // Confirming with no stars set keeps the screen open and shows the hint.
        rate.findViewById(R.id.tvSure).performClick();
        assertFalse(rate.isFinishing());
        assertEquals(View.VISIBLE, rate.findViewById(R.id.tvHint).getVisibility());

        stars.setRating(5);
        assertEquals(View.GONE, rate.findViewById(R.id.tvHint).getVisibility());
        // Five stars hide the hint; confirming then closes the screen and opens the app's store
        // page.
        rate.findViewById(R.id.tvSure).performClick();
        assertTrue(rate.isFinishing());
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.fenrivel.hulovpn", store.getDataString());

        // once rated, Rate goes straight to the store
        about.findViewById(R.id.layoutRate).performClick();
        // Once the app has been rated, the Rate row starts the store intent directly and the
        // rating screen is skipped.
        assertEquals("market://details?id=com.fenrivel.hulovpn", nextStarted().getDataString());
    }

    @Test
    public void rateBelowFiveJustCloses() {
        AboutActivity about = openSettings();
        about.findViewById(R.id.layoutRate).performClick();
        RateActivity rate = AppDriver.startNext(RateActivity.class);
        ((RatingBar) rate.findViewById(R.id.rbRate)).setRating(4);
        // Four stars close the screen with no store intent and leave "rate_have_rated" false.
        rate.findViewById(R.id.tvSure).performClick();
        assertTrue(rate.isFinishing());
        assertNull(nextStarted());
        assertFalse(new ContextInitializer(about).getBoolean("rate_have_rated", false));
    }

    @Test
    public void termsAndPrivacyShowBundledPagesAndBackLeaves() throws Exception {
        AboutActivity about = openSettings();
        about.findViewById(R.id.layoutPolicy).performClick();
        WebViewActivity policy = AppDriver.startNext(WebViewActivity.class);
        assertPage(policy, "Privacy Policy", "file:///android_asset/halo/PrivacyPolicy.html");

        about.findViewById(R.id.layoutService).performClick();
        WebViewActivity terms = AppDriver.startNext(WebViewActivity.class);
        assertPage(terms, "Terms of Service", "file:///android_asset/halo/TermsOfService.html");
        // The back key finishes the page screen.
        terms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(terms.isFinishing());
    }

    private static void assertPage(Activity screen, String title, String url) throws Exception {
        // Settling first lets the page screen set its toolbar and load its URL before the checks
        // run.
        AppDriver.settle();
        View content = screen.findViewById(R.id.layoutContent);
        assertEquals(title, findFirst(content, Toolbar.class).getTitle().toString());
        assertEquals(url, shadowOf(findFirst(content, WebView.class)).getLastLoadedUrl());
        // the page is bundled with the app
        screen.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match of the type, or null.
     */
    private static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pickedLanguageIsConfirmedAppliedAndShownInSettings() {
        AboutActivity about = openSettings();
        about.findViewById(R.id.layoutLanguage).performClick();
        LanguageActivity screen = AppDriver.startNext(LanguageActivity.class);
        RecyclerView list = screen.findViewById(R.id.rvList);
        // The adapter holds 11 languages, but only laid-out rows are read, so just the first four
        // names are checked in order.
        assertEquals(11, ((app.recycler.BaseLoadMoreAdapter) list.getAdapter()).getDataCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        assertEquals(Arrays.asList("English", "India", "Español", "Français"), names.subList(0, 4));
        // The selected language is the row whose ivSelect shows a drawable.
        assertNotNull(((ImageView) row(list, "English").findViewById(R.id.ivSelect)).getDrawable());

        row(list, "Español").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.dialog_switch_language, "Español"), shadowOf(confirm).getMessage().toString());
        // The language is applied only after the confirm dialog's positive button is pressed.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // no screen is restarted: a new main screen would end the old one, and billing's client with it
        assertNull(nextStarted());
        // The choice sets the JVM default locale and the application's configuration to es-ES, and
        // stores "es-ES".
        assertEquals(new Locale("es", "ES"), Locale.getDefault());
        assertEquals(new Locale("es", "ES"), screen.getApplicationContext().getResources().getConfiguration().locale);
        assertEquals("es-ES", new MmkvSettingsStore(screen).getString("settings_language_country"));
        assertNotNull(((ImageView) row(list, "Español").findViewById(R.id.ivSelect)).getDrawable());
        assertNull(((ImageView) row(list, "English").findViewById(R.id.ivSelect)).getDrawable());

        screen.finish();
        // Resuming the about screen through instrumentation makes it read the language again and
        // show the new name.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnResume(about);
        assertEquals("Language: Español", AppDriver.text(about, R.id.tvLanguage));
    }

    @Test
    @Config(application = DeviceWithAppsApp.class)
    public void chosenAppsAreSavedAndShownInSettings() {
        AboutActivity about = openSettings();
        ViewGroup strip = about.findViewById(R.id.cvAppSelector);
        // The strip of chosen apps is hidden while no app is chosen.
        assertEquals(View.GONE, strip.getVisibility());
        about.findViewById(R.id.layoutAppSelector).performClick();
        AppSelectorActivity screen = AppDriver.startNext(AppSelectorActivity.class);
        RecyclerView list = screen.findViewById(R.id.rvList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        // Only the two apps with internet permission are listed, Browser before Chat; Notes is
        // absent.
        assertEquals(Arrays.asList("Browser", "Chat"), names);

        row(list, "Chat").performClick();
        screen.finish();
        AppDriver.settle();
        // Leaving the selector screen saves Chat's package name and a handle of 1, and the about
        // screen's strip then shows one entry.
        assertEquals("org.example.chat", new MmkvSettingsStore(screen).getString("settings_app_selectors"));
        assertEquals(1, new MmkvSettingsStore(screen).getInt("settings_app_select_handle"));
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(1, strip.getChildCount());
    }

    @Test
    public void textAndMultiplePageScreensShowWhatTheyAreGiven() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // TextActivity shows its "tag_content" extra; WebViewMultipleActivity takes its title from
        // "webTitle" and its page from "webUrl".
        Intent text = new Intent(context, TextActivity.class).putExtra("tag_content", "Some notice");
        TextActivity textScreen = Robolectric.buildActivity(TextActivity.class, text).setup().get();
        assertEquals("Some notice", AppDriver.text(textScreen, R.id.tvContent));

        Intent page = new Intent(context, WebViewMultipleActivity.class)
                .putExtra("webTitle", "Privacy Policy").putExtra("webUrl", "file:///android_asset/halo/PrivacyPolicy.html");
        WebViewMultipleActivity pageScreen = Robolectric.buildActivity(WebViewMultipleActivity.class, page).setup().get();
        assertPage(pageScreen, "Privacy Policy", "file:///android_asset/halo/PrivacyPolicy.html");
    }

    @Test
    public void backOnMainAsksFirstThenEndsTheApp() {
        MainActivity main = ServerListLoadTest.launchLoaded();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only shows the press-again toast; the second
        // finishes the main screen.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.main_press_again_exit), ShadowToast.getTextOfLatestToast());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        // The screen on top of the activity tracker must be finishing as well.
        assertTrue(ActivityTracker.getInstance().top().isFinishing());
    }

    @Test
    public void startUpLanguageKeepsTheChoiceElseTakesASupportedSystemLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        // A stored choice wins over the system locale; an empty choice takes a supported system
        // locale (de-DE, en-IN, hi-IN), while ru-RU and pt-BR both fall back to en-GB.
        assertEquals("es-ES", startWith(context, "es-ES", Locale.US));
        assertEquals(new Locale("es", "ES"), Locale.getDefault());
        assertEquals("de-DE", startWith(context, "", Locale.GERMANY));
        assertEquals("en-IN", startWith(context, "", new Locale("en", "IN")));
        assertEquals("hi-IN", startWith(context, "", new Locale("hi", "IN")));
        assertEquals("en-GB", startWith(context, "", new Locale("ru", "RU")));
        assertEquals("en-GB", startWith(context, "", new Locale("pt", "BR")));
        // The fallback is also written to storage as the chosen language.
        assertEquals("en-GB", new MmkvSettingsStore(context).getString("settings_language_country"));
    }

    /**
     * Stores the given choice, sets the system locale, runs the start-up language setup and
     * returns the locale the manager ends with.
     */
    private static String startWith(Context context, String chosen, Locale system) {
        new MmkvSettingsStore(context).putString("settings_language_country", chosen);
        Locale.setDefault(system);
        LanguageUtils.initLanguage(context);
        return ServerListManager.getInstance().locale;
    }

    @Test
    @Config(application = DeviceWithAppsApp.class)
    public void appListHoldsInternetAppsButNotThisOneAndSelectionSurvivesRestart() {
        Context context = RuntimeEnvironment.getApplication();
        MmkvSettingsStore store = new MmkvSettingsStore(context);
        // The stored selection is space-separated and includes a package that is not installed, so
        // init should drop it and keep only Chat.
        store.putString("settings_app_selectors", "org.example.chat org.example.removed");
        store.putInt("settings_app_select_handle", 1);
        AppSelectionManager manager = AppSelectionManager.getInstance();
        manager.init(context);
        List<String> packages = new ArrayList<>();
        for (Object item : manager.apps) {
            packages.add(item.toString());
        }
        // The app list holds the two internet apps in this order; Notes and the app's own package
        // are absent.
        assertEquals(Arrays.asList("org.example.browser", "org.example.chat"), packages);
        assertEquals(Arrays.asList("org.example.chat"), new ArrayList<Object>(manager.selectedPackages));
        assertEquals(1, manager.selectHandle);
    }
}
