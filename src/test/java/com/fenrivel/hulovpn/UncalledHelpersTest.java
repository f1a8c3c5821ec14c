/*
 * Calls the app's helpers directly and checks their visible effects: surrounding text and MIME
 * types on an EditorInfo, the cutout mode on window params, a helper line under a text input, a
 * list footer, cookie serialisation, the EventBus main-thread support and pingServer. The ping
 * test is the one with shared state: it points the JVM's HTTP and HTTPS proxy properties at a
 * local socket and swaps AdManager's excluded countries, and its finally block restores both and
 * closes the socket. Logged analytics events are read back through event().
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.hulovpn.http.cookiestore.SerializableOkHttpCookies;
import com.fenrivel.hulovpn.http.exception.ServerHttpException;
import com.fenrivel.hulovpn.ui.helper.TextInputLayoutHelper;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.fenrivel.hulovpn.views.ultimaterecyclerview.UltimateRecyclerAdapterFooterStatus;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.settings.AdManager;
import app.settings.ServerListManager;
import app.ui.adapter.ServerListAdapter;
import app.util.PingUtils;
import eventbus.support.AndroidMainThreadSupport;
import eventbus.support.ComponentLoader;
import libv2ray.CoreController;
import okhttp3.Cookie;
import text.inputmethod.EditorInfoUtils;
import ui.window.WindowCutoutHelper;

/**
 * The helpers that no line calls yet, called as their users would.
 */
@RunWith(RobolectricTestRunner.class)
public class UncalledHelpersTest {
    /** The app's own first load runs when the looper idles; it stays on this machine. */
    @BeforeClass
    public static void startBackend() {
        AppDriver.startBackend(null);
    }

    @Test
    public void editorInfoGetsSurroundingTextExceptForPasswordsAndWindowGetsCutoutMode() {
        // Start and end both at 5 put the cursor between "hello" and " world"; asking for 20
        // characters on each side returns all of either side.
        EditorInfo info = new EditorInfo();
        info.initialSelStart = 5;
        info.initialSelEnd = 5;
        EditorInfoUtils.setSurroundingText(info, "hello world", 0);
        assertEquals("hello", info.getInitialTextBeforeCursor(20, 0).toString());
        assertEquals(" world", info.getInitialTextAfterCursor(20, 0).toString());
        // With a password input type nothing is kept, so the text before the cursor comes back
        // null.
        info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        EditorInfoUtils.setSurroundingTextFromStart(info, "secret");
        assertNull(info.getInitialTextBeforeCursor(20, 0));
        String[] types = {"image/png"};
        EditorInfoUtils.setContentMimeTypes(info, types);
        // assertSame shows the array instance itself is stored on the info.
        assertSame(types, info.contentMimeTypes);

        WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();
        WindowCutoutHelper.setLayoutInDisplayCutoutMode(attrs, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attrs.layoutInDisplayCutoutMode);
    }

    @Test
    public void textInputLayoutHelperShowsItsLineOnFocusAndAnEditClearsTheError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextThemeWrapper context = new ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light);
        // The helperTextValue attribute supplies the text of the helper line.
        TextInputLayoutHelper layout = new TextInputLayoutHelper(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.helperTextValue, "Your e-mail").build());
        activity.setContentView(layout);
        EditText edit = new EditText(context);
        layout.addView(edit);
        // After the EditText is added, the helper line is the layout's last child, a group whose
        // first child shows the text; it starts INVISIBLE.
        View helper = layout.getChildAt(layout.getChildCount() - 1);
        assertEquals("Your e-mail", ((TextView) ((ViewGroup) helper).getChildAt(0)).getText().toString());
        assertEquals(View.INVISIBLE, helper.getVisibility());

        edit.requestFocus();
        // Focus alone does not show the line at once; 300 ms of looper time lets the posted change
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, helper.getVisibility());

        layout.setError("Not an address");
        assertEquals("Not an address", layout.getError().toString());
        // Setting an error leaves the helper line in place as the last child.
        assertSame(helper, layout.getChildAt(layout.getChildCount() - 1));
        // Editing the text clears the error and turns error display off.
        edit.setText("a@b");
        assertNull(layout.getError());
        assertFalse(layout.isErrorEnabled());
    }

    @Test
    public void aListFooterFollowsTheRowsOnceAStatusIsSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServerListAdapter adapter = new ServerListAdapter(activity);
        adapter.setItems(new ArrayList<>(Arrays.asList(new HaloServer(), new HaloServer())));
        adapter.setFooterStatus(UltimateRecyclerAdapterFooterStatus.FOOTER_END);
        // Two rows plus one footer: the footer is counted once a status has been set.
        assertEquals(3, adapter.getItemCount());
        // Position 2 is the slot after the last row, so its view type selects the footer holder.
        RecyclerView.ViewHolder footer = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(2));
        adapter.onBindViewHolder(footer, 2);
        assertEquals(1, ((ViewGroup) footer.itemView).getChildCount());
    }

    @Test
    public void cookiesSurviveSerialisingAndTheHttpExceptionKeepsItsMessage() throws Exception {
        // One cookie has a path with secure and httpOnly flags, the other a host-only domain, so
        // both sets of attributes go through the round trip; both share the same fixed expiry.
        Cookie[] cookies = {
                new Cookie.Builder().name("sid").value("42").domain("example.test").path("/api")
                        .expiresAt(4102444800000L).secure().httpOnly().build(),
                new Cookie.Builder().name("lang").value("en").hostOnlyDomain("example.test").expiresAt(4102444800000L).build()};
        for (Cookie cookie : cookies) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(new SerializableOkHttpCookies(cookie));
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                // OkHttp's Cookie.equals compares every attribute, so equality means nothing was
                // lost in writing and reading.
                assertEquals(cookie, ((SerializableOkHttpCookies) in.readObject()).getCookie());
            }
        }
        assertEquals("502 from the backend", new ServerHttpException("502 from the backend").getMessage());
    }

    @Test
    public void eventBusSupportKnowsTheMainThreadAndPostsToItsLooper() throws Exception {
        AndroidMainThreadSupport support = new AndroidMainThreadSupport();
        assertTrue(support.isMainThread());
        // A one-element array lets the lambda write a result the test thread reads after join.
        boolean[] onOtherThread = {true};
        Thread other = new Thread(() -> onOtherThread[0] = support.isMainThread());
        other.start();
        other.join();
        assertFalse(onOtherThread[0]);
        // The poster for the default bus is a Handler bound to the main looper.
        assertSame(Looper.getMainLooper(), ((Handler) support.createPoster(EventBus.getDefault())).getLooper());
        assertTrue(ComponentLoader.isMainLooperAvailable());
        assertTrue(ComponentLoader.isAndroidAvailable());
    }

    /**
     * Scans all logged events and keeps the params of the last one named name, or null if none
     * matched.
     */
    private static Bundle event(String name) {
        Bundle params = null;
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getLoggedEvents()) {
            params = event.name.equals(name) ? event.params : params;
        }
        return params;
    }

    /** Counts what pingServer tells its listener. */
    private static class Heard extends PingUtils.PingListener {
        final AtomicInteger successes = new AtomicInteger();
        /**
         * pingServer reports two results, so the latch opens after two calls in any mix of success
         * and failure.
         */
        final CountDownLatch both = new CountDownLatch(2);

        public void pingSuccess() {
            successes.incrementAndGet();
            both.countDown();
        }

        public void pingFail() {
            both.countDown();
        }
    }

    /**
     * pingServer's two fixed outside URLs reach this machine only: the JVM's proxy settings point
     * them at an HTTP proxy on 127.0.0.1 that answers the HTTP check with 204 and refuses tunnels.
     */
    @Test
    public void pingServerReportsTheCoreDelayAndTheHttpCheck() throws Exception {
        // Written by the proxy thread and read by the test, hence a thread-safe list.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port; binding to loopback keeps the proxy reachable only from this
        // machine.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Accepts until the socket is closed in the finally block; close makes accept throw, which
        // ends the loop.
        new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket socket = proxy.accept()) {
                    StringBuilder head = new StringBuilder();
                    // Reads one byte at a time until the blank line that ends the headers; only
                    // the request line is recorded.
                    while (head.indexOf("\r\n\r\n") < 0) {
                        head.append((char) socket.getInputStream().read());
                    }
                    requests.add(head.substring(0, head.indexOf("\r\n")));
                    socket.getOutputStream().write((head.indexOf("HEAD http://www.gstatic.com/") == 0 ? "HTTP/1.1 204 No Content\r\n\r\n"
                            : "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception closed) {
                    // the test is over
                }
            }
        }).start();
        String[] settings = {"http.proxyHost", "https.proxyHost", "http.proxyPort", "https.proxyPort"};
        for (int i = 0; i < settings.length; i++) {
            // The first two keys are the hosts and the last two the ports, for both HTTP and
            // HTTPS.
            System.setProperty(settings[i], i < 2 ? "127.0.0.1" : String.valueOf(proxy.getLocalPort()));
        }
        // Saved so the finally block can put the original set back.
        Set<String> excluded = AdManager.getInstance().excludedCountries;
        try {
            Heard heard = new Heard();
            PingUtils.pingServer(new CoreController(), heard);
            assertTrue(heard.both.await(15, TimeUnit.SECONDS));
            assertEquals(1, heard.successes.get());
            // Both checks went through the proxy, so neither left this machine.
            assertTrue(requests.contains("CONNECT www.google.com:443 HTTP/1.1"));
            assertTrue(requests.contains("HEAD http://www.gstatic.com/generate_204 HTTP/1.1"));
            // each result is logged just after the listener hears it
            assertTrue(AppDriver.waitFor(() -> event("vpn_ping_google_async_success") != null
                    && event("vpn_ping_google_measure_fail") != null, 5000));
            assertEquals("204", event("vpn_ping_google_async_success").getString("status_code"));
            // The failure's error message carries the proxy's 403.
            assertTrue(event("vpn_ping_google_measure_fail").getString("error_msg").contains("403"));

            // where local ads run, the core's result always counts as a success
            AdManager.getInstance().excludedCountries = new HashSet<>(Collections.singleton(ServerListManager.getInstance().getCountryCode()));
            Heard local = new Heard();
            PingUtils.pingServer(new CoreController(), local);
            assertTrue(local.both.await(15, TimeUnit.SECONDS));
            // With the country excluded, both results count as successes.
            assertEquals(2, local.successes.get());
        } finally {
            AdManager.getInstance().excludedCountries = excluded;
            for (String setting : settings) {
                System.clearProperty(setting);
            }
            // Clearing the properties stops later code from using the proxy, and closing the
            // socket ends the accept thread.
            proxy.close();
        }
    }
}
