/*
 * Checks how RemoteConfigManager turns remote config values into app settings. Each value is a
 * system property named hulovpn.rc. plus its key. The class sets a base set before any test, and
 * remote() changes values and calls fetchAndActivate, so the manager sees them as a fresh fetch.
 * Tests read the results from DnsPresets, AdManager and the manager's ad lists. Each test that
 * changes values restores them in finally, because the properties outlast the test.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tencent.mmkv.MMKV;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.ads.AdSession;
import app.ads.max.MaxInterAd;
import app.net.DnsPresets;
import app.prefs.impl.MmkvSettingsStore;
import app.settings.AdManager;
import app.settings.RemoteConfigManager;
import app.settings.ServerListManager;

/**
 * Remote config defaults and settings applied at start; the host choice; the ad pools.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * Keys and values alternate; with ad_vl_wait_time_second left empty, the start test expects 30
     * for that setting.
     */
    private static final String[] SET = {"dns_host", "https://127.0.0.1:8053", "dns_server_path", "resolve?type=json",
            "ad_interstitial_list", "unit-a,unit-b", "ad_native_list", "native-a", "admob_app_open", "open-a", "ad_show_cap", "2",
            "ad_vl_wait_time_second", "", "vpn_connected_ad_country", "us,de"};

    @BeforeClass
    public static void settings() {
        AppDriver.startBackend(null);
        // Steps by two, over the key and value of each pair.
        for (int i = 0; i < SET.length; i += 2) {
            System.setProperty("hulovpn.rc." + SET[i], SET[i + 1]);
        }
    }

    /** Remote config values (key, value, ...; null clears one), activated as a fetch does. */
    private static void remote(String... values) {
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] == null) {
                System.clearProperty("hulovpn.rc." + values[i]);
            } else {
                System.setProperty("hulovpn.rc." + values[i], values[i + 1]);
            }
        }
        // Changed properties only take effect once activated.
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    /**
     * Each entry as unit id, ad type and priority joined by colons, in list order, so a test can
     * compare a whole pool with one list.
     */
    private static List<String> pool(List<AdSession> ads) {
        List<String> pool = new ArrayList<>();
        for (AdSession ad : ads) {
            pool.add(ad.adUnitId + ":" + ad.adType + ":" + ad.priority);
        }
        return pool;
    }

    /**
     * With unit-a,unit-b the first interstitial gets priority 29 and the second 19, and the single
     * native unit gets 19. The interstitial list is also saved to the MMKV store, and the us,de
     * country list is kept upper-cased.
     */
    @Test
    public void settingsAndDefaultsAreAppliedAtStart() {
        ServerListLoadTest.launchLoaded();
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        assertEquals(AppDriver.backend.getUrl(), DnsPresets.serverHost);
        assertEquals(1, ServerListManager.getInstance().listSource);
        assertEquals("remote", AdManager.getConfig().hostSource);
        assertEquals("https://127.0.0.1:8053", DnsPresets.dnsHost);
        assertEquals("resolve?type=json", DnsPresets.dnsServerPath);
        assertEquals(Arrays.asList("unit-a:2:29", "unit-b:2:19", "native-a:1:19", "open-a:4:19"), pool(config.admobAds));
        assertEquals("unit-a,unit-b", new MmkvSettingsStore(RuntimeEnvironment.getApplication()).getString("settings_interstitial_ad"));
        assertEquals(4, config.getAdShowCap());
        assertEquals(30, config.getAdVlWaitTimeSecond());
        assertEquals(20, config.getAdWaitTimeSecond());
        assertEquals(86400, config.getServerNodesCacheDuration());
        assertEquals(new HashSet<>(Arrays.asList("US", "DE")), AdManager.getInstance().restrictedCountries);
    }

    /**
     * day counts whole days since the epoch. Cached hosts in MMKV win and mark the source dns;
     * with none cached, the remote list is used (source remote); with both empty, a built-in host
     * is used (source local). The finally block clears the cache and calls startBackend again, so
     * the host points back at the backend.
     */
    @Test
    public void hostComesFromCachedHostsThenRemoteHostsThenBuiltInOnesByDayParity() {
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        int day = (int) (System.currentTimeMillis() / 86400000L);
        String country = ServerListManager.getInstance().getCountryCode();
        try {
            // a cycle longer than the days so far is an even period (host A), one of that many an odd one
            remote("server_cycle", String.valueOf(day + 1), "server_host_url_multi", "h1.test,h2.test,h3.test,h4.test",
                    "use_vl_cache_country", country);
            config.updateServerHosts();
            assertEquals("https://h1.test", DnsPresets.serverHost);
            remote("server_cycle", String.valueOf(day), "use_vl_cache_country", "ZZ");
            config.updateServerHosts();
            assertEquals("https://h4.test", DnsPresets.serverHost);
            assertEquals("remote", AdManager.getConfig().hostSource);

            // With two cached hosts, on this day the second one is taken.
            MMKV.defaultMMKV().putString("cache_server_hosts", "http://c1.test,http://c2.test");
            config.updateServerHosts();
            assertEquals("http://c2.test", DnsPresets.serverHost);
            assertEquals("dns", AdManager.getConfig().hostSource);

            MMKV.defaultMMKV().putString("cache_server_hosts", "");
            remote("server_host_url_multi", "");
            config.updateServerHosts();
            assertEquals("https://delta.example", DnsPresets.serverHost);
            assertEquals("local", AdManager.getConfig().hostSource);
        } finally {
            MMKV.defaultMMKV().putString("cache_server_hosts", "");
            AppDriver.startBackend(null);
            remote("server_cycle", null, "use_vl_cache_country", null);
        }
    }

    /**
     * Empty entries are dropped: m1,,m3 gives two units with priorities 35 and 15, a lone m9 gets
     * 15, and the lone ironSource unit gets 17; two native units take 29 and 19.
     */
    @Test
    public void adPoolsAreParsedWithPrioritiesAndRebuiltOnlyWhenTheyChange() {
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        try {
            remote("ad_max_interstitial_list", "m1,,m3", "ad_is_interstitial_list", "i1", "ad_native_list", "n1,n2");
            config.updateAdConfig();
            assertEquals(Arrays.asList("m1:2:35", "m3:2:15"), pool(config.maxAds));
            assertTrue(config.maxAds.get(0) instanceof MaxInterAd);
            assertEquals(Arrays.asList("i1:2:17"), pool(config.ironSourceAds));
            assertEquals(Arrays.asList("unit-a:2:29", "unit-b:2:19", "n1:1:29", "n2:1:19", "open-a:4:19"), pool(config.admobAds));

            List<AdSession> max = config.maxAds;
            List<AdSession> admob = config.admobAds;
            // An unchanged config keeps the same list objects, as does a value that differs only
            // by surrounding spaces; only a changed list builds new ones.
            config.updateAdConfig();
            assertSame(max, config.maxAds);
            assertSame(admob, config.admobAds);

            remote("ad_max_interstitial_list", " m1,,m3 ");
            config.updateAdConfig();
            assertSame(max, config.maxAds);
            remote("ad_max_interstitial_list", "m9");
            config.updateAdConfig();
            assertNotSame(max, config.maxAds);
            assertEquals(Arrays.asList("m9:2:15"), pool(config.maxAds));
        } finally {
            // Clearing removes the keys that the class never set; ad_native_list goes back to its
            // class-wide value.
            remote("ad_max_interstitial_list", null, "ad_is_interstitial_list", null, "ad_native_list", "native-a");
        }
    }
}
