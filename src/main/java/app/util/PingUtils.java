/*
 * Checks network and server reachability on shared daemon thread pools. pingServer runs two
 * independent probes, a delay measurement through the v2ray CoreController and an HTTP HEAD
 * request via httpPing, and each reports to the same PingListener, so one call normally yields two
 * callbacks in no fixed order. pingAll probes a list of servers in parallel, waits up to five
 * seconds on a latch and returns them split into reachable and unreachable servers. pingAllAsync
 * runs it off the caller's thread and passes the lists to PingCallback.finish. Servers found
 * reachable are remembered in ServerListManager's cachedIds so later rounds skip probing them.
 */
package app.util;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.fenrivel.hulovpn.ui.model.PingResult;

import app.ssl.SslSocketFactoryWrapper;
import app.ssl.TrustManagers;
import app.network.TimeoutDns;
import app.settings.ServerListManager;
import app.log.AppLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import libv2ray.CoreController;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.strongswan.android.logic.VpnStateService;

public abstract class PingUtils {
    private static final Object LOCK = new Object();
    /**
     * Both pools use daemon threads so pending probes never keep the process alive; a
     * ScheduledThreadPoolExecutor does not grow past its core size, so at most 100 tasks run at
     * once on this pool.
     */
    private static ScheduledExecutorService schedulePool =
            new ScheduledThreadPoolExecutor(100,
                    new BasicThreadFactory.Builder().namingPattern("schedule-pool-%d").daemon(true).build());
    private static ScheduledExecutorService schedulePool2 =
            new ScheduledThreadPoolExecutor(200,
                    new BasicThreadFactory.Builder().namingPattern("schedule-pool2-%d").daemon(true).build());

    /**
     * Exposes the pool that pingServer and pingAll use, so other code can share the same threads.
     */
    public static ScheduledExecutorService getSchedulePool() {
        return schedulePool;
    }

    /**
     * Schedules a v2ray delay measurement and an HTTP check; each one reports
     * its result to the listener.
     */
    public static void pingServer(CoreController controller, final PingListener pingListener) {
        Runnable task = new Runnable() {
            public void run() {
                String msg = "";
                // -1 means no measurement: it stays -1 when measureDelay throws, and msg then
                // carries the exception message for the failure analytics.
                long delay = -1;
                try {
                    delay = controller.measureDelay("https://www.google.com/generate_204");
                } catch (Exception e) {
                    msg = e.getMessage();
                    AppLog.debug("isConnectASync", "v2ray_ping:" + e.toString());
                }

                boolean v2rayPingSuccess = delay != -1;
                AnalyticsLogger.logPingGoogleMeasure(VpnStateService.testNetWorkCount.get());
                AppLog.debug("isConnectASync", "v2ray_ping:isRequestSuccess:" + v2rayPingSuccess);

                if (null != pingListener) {
                    // for excluded countries the measurement always counts as a success
                    if(ServerListManager.getInstance().isExcludedCountry()){
                        AppLog.debug("isConnectASync", "\u672c\u571f\u5e7f\u544a\uff0cmeasure ping\u6c38\u8fdc\u6210\u529f");
                        // Analytics still record the real outcome here, even though the listener
                        // is told success below.
                        if (v2rayPingSuccess){
                            AnalyticsLogger.logPingGoogleMeasureSuccess(VpnStateService.testNetWorkCount.get());
                        }else{
                            AnalyticsLogger.logPingGoogleMeasureFail(msg,VpnStateService.testNetWorkCount.get());
                        }
                        pingListener.pingSuccess();
                        return;
                    }
                    if (v2rayPingSuccess) {
                        pingListener.pingSuccess();
                        AnalyticsLogger.logPingGoogleMeasureSuccess(VpnStateService.testNetWorkCount.get());
                    } else {
                        pingListener.pingFail();
                        AnalyticsLogger.logPingGoogleMeasureFail(msg,VpnStateService.testNetWorkCount.get());
                    }
                }
            }
        };
        // The 500 ms delay applies to each probe separately; nothing orders the two tasks relative
        // to each other.
        schedulePool.schedule(task, 500, TimeUnit.MILLISECONDS);

        Runnable httpTask = new Runnable() {
            public void run() {
                AnalyticsLogger.logPingGoogleResultAsync("http://www.gstatic.com/generate_204",VpnStateService.testNetWorkCount.get());
                int statusCode = httpPing("http://www.gstatic.com/generate_204");
                AppLog.debug("isConnectASync", "gstatic_ping:" + statusCode);

                // Only 2xx codes pass; httpPing's -1 for an exception, and any 3xx or 4xx reply,
                // count as failure.
                boolean isRequestSuccess = statusCode >= 200 && statusCode < 300;

                if (null != pingListener) {
                    if (isRequestSuccess) {
                        pingListener.pingSuccess();
                        AnalyticsLogger.logPingGoogleAsyncSuccess("http://www.gstatic.com/generate_204",statusCode,VpnStateService.testNetWorkCount.get());
                    } else {
                        pingListener.pingFail();
                        AnalyticsLogger.logPingGoogleAsyncFail("http://www.gstatic.com/generate_204",statusCode,VpnStateService.testNetWorkCount.get());
                    }

                }
            }
        };
        schedulePool.schedule(httpTask, 500, TimeUnit.MILLISECONDS);

    }


    /**
     * Sends a HEAD request to the url and returns the HTTP status code, or -1 on failure.
     */
    public static int httpPing(String url) {
        try {
            X509TrustManager trustManager = TrustManagers.getTrustManager();

            // A fresh client per call, with 12-second connect, read and DNS limits and retries on
            // connection failure turned off, so one failed attempt ends the check.
            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(new SslSocketFactoryWrapper(trustManager), trustManager)
                    .connectTimeout(12 , TimeUnit.SECONDS)
                    .readTimeout(12 , TimeUnit.SECONDS)
                    .dns(new TimeoutDns(12 , TimeUnit.SECONDS))
                    .retryOnConnectionFailure(false)
                    .build();
            // HEAD fetches only the status line and headers, and "Connection: close" asks the
            // server not to keep the socket open.
            Request request = new Request.Builder()
                    .header("Connection","close")
                    .head()
                    .url(url)
                    .build();

            Call call = client.newCall(request);
            Response response = FirebasePerfOkHttpClient.execute(call);
            // Any received response returns its status code, successful or not; judging the code
            // is left to the caller, e.g. pingServer accepts only 200-299.
            if (response != null) {
                if (response.isSuccessful()) {
                    AppLog.debug("isConnectSync", response.code() + response.toString());
                    return response.code();
                } else {
                    return response.code();
                }
            }
            return -1;
        } catch (Exception e) {
            AppLog.error(e);
            AnalyticsLogger.logPingGoogleResult(url, e.toString());
            return -1;
        }

    }


    /**
     * Checks the reachability of every server in parallel, waits at most five seconds
     * and splits the servers into reachable and unreachable ones.
     */
    public static PingResult pingAll(final List servers, PingCallback pingCallback) {
        final PingResult result = new PingResult();
        // A null list returns the new PingResult without setting its lists.
        if (null == servers) {
            return result;
        }

        AppLog.debug(PingUtils.class.getSimpleName(), "ping\u5f00\u59cb: " + servers.size() + "\u4e2a");
        final List successList = Collections.synchronizedList(new ArrayList());
        final List failList = Collections.synchronizedList(new ArrayList());

        // One count per server; an empty list gives a zero count, so the await below returns at
        // once.
        final CountDownLatch latch = new CountDownLatch(servers.size());

        // Every server starts as failed and is moved out only on success, so servers whose task
        // has not finished within the five seconds are reported as failures.
        failList.addAll(servers);

        for (int i = 0; i < servers.size(); i++) {
            final int j = i;
            schedulePool.execute(() -> {
                HaloServer server = null;
                try {
                    server = (HaloServer) servers.get(j);

                    boolean isPingSuccess = false;
                    // servers that answered before count as reachable
                    if (!ServerListManager.getInstance().cachedIds.contains(server.serverDomain)) {
                        try {
                            // rayUseIp != 0 selects the stored IP address; otherwise the domain is
                            // resolved first, and a resolution failure counts as unreachable.
                            // isReachable gives each probe 1000 ms.
                            if (server.rayUseIp != 0) {
                                InetAddress inetAddress = InetAddress.getByName(server.serverIp);
                                isPingSuccess = inetAddress.isReachable(1000);
                            } else {
                                InetAddress inetAddress = InetAddress.getByName(server.serverDomain);
                                isPingSuccess = inetAddress.isReachable(1000);
                            }
                        } catch (Exception e) {
                            isPingSuccess = false;
                        }
                    } else {
                        isPingSuccess = true;
                    }

                    // pingResult2 records 2 for reachable and 1 for unreachable on the server
                    // object itself.
                    server.pingResult2 = isPingSuccess ? 2 : 1;
                    if (isPingSuccess) {
                        successList.add(server);
                        failList.remove(server);

                        // Caching the domain makes the next pingAll treat this server as reachable
                        // without probing.
                        ServerListManager.getInstance().cachedIds.add(server.serverDomain);
                    }

                    // onePingFinish runs on a pool thread, once per server whose task got this far
                    // without an exception.
                    if (null != pingCallback) {
                        pingCallback.onePingFinish(server);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error(e);
                    AppLog.debug(PingUtils.class.getSimpleName(), " \u9519\u8bef\uff1a" + e.getMessage());
                    if (null != server) {
                        AppLog.debug(PingUtils.class.getSimpleName(), server.serverCountry + " - " + server.serverCity + " \u9519\u8bef\uff1a" + e.getMessage());
                    }
                } finally {
                    // Counting down in finally keeps a failed task from making the latch wait out
                    // the full timeout.
                    latch.countDown();
                }
            });
        }


        try {
            // The boolean result is ignored: after five seconds the lists are returned as they
            // stand.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            AppLog.debug(PingUtils.class.getSimpleName(), "\u8d85\u65f6\uff0c\u4e2d\u65ad");
        }

        result.pingSuccessList = successList;
        result.pingFailList = failList;
        AppLog.debug(PingUtils.class.getSimpleName(), "ping\u6210\u529f: " + successList.size() + "\u4e2a");
        AppLog.debug(PingUtils.class.getSimpleName(), "ping\u5931\u8d25: " + failList.size() + "\u4e2a");

        return result;

    }

    /**
     * Runs pingAll as a task on the same pool, so the caller returns at once; finish is called on
     * that pool thread after pingAll returns, at most about five seconds later.
     */
    public static void pingAllAsync(final List servers, final PingCallback pingCallback) {
        Runnable pingAction = new Runnable() {
            @Override
            public void run() {
                PingResult pingResult = pingAll(servers, pingCallback);

                if (pingCallback != null) {
                    pingCallback.finish(pingResult.pingSuccessList, pingResult.pingFailList);
                }
            }
        };
        schedulePool.execute(pingAction);
    }

    /**
     * onePingFinish fires per server during pingAll; finish fires once, and only through
     * pingAllAsync.
     */
    public interface PingCallback {

        void onePingFinish(HaloServer server);

        void finish(List<HaloServer> successList, List<HaloServer> failList);
    }


    /**
     * Adapter for pingServer: the list callbacks are no-ops, and subclasses only implement
     * pingSuccess and pingFail, each of which can be called from either probe task.
     */
    public abstract static class PingListener implements PingCallback {
        public PingListener() {
        }

        @Override
        public void onePingFinish(HaloServer server) {

        }

        @Override
        public void finish(List<HaloServer> successList, List<HaloServer> failList) {

        }

        public abstract void pingSuccess();

        public abstract void pingFail();
    }
}
