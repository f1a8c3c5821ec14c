/*
 * Fetches the server list in the background, with delayed retries, when no fresh cached copy
 * exists. scheduleRequest starts the cycle and requestSilently counts attempts. The error path
 * schedules the next check, so together they make at most three attempts before stopping until
 * reset.
 */
package app.core;

import android.os.Handler;
import android.os.Message;

import app.log.AppLog;
import app.settings.ServerListManager;
import app.util.ServerCache;
import com.fenrivel.hulovpn.ui.model.HaloServer;

import java.util.List;

/**
 * Performs silent background data requests.
 */
public class SilentRequester {
    private int retryCount = 0;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs this object.
     */
    private RetryHandler retryHandler = new RetryHandler();

    private void requestSilently() {
        retryCount++;
        AppLog.log(ServerListManager.class.getSimpleName(), "静默请求普通接口,第" + retryCount + "次");
        ServerListManager.getInstance().fetchServers(0, 2, false, true, true, new ServerListManager.ServerListCallback() {
            @Override
            public void onSuccess(List<HaloServer> haloServerList) {
                // Success resets the counter, so a later scheduleRequest starts again with the
                // 10-second delay.
                retryCount = 0;
                AppLog.log(ServerListManager.class.getSimpleName(), "静默请求成功");
            }

            @Override
            public void onError(String errorMessage) {
                // The first attempt runs 10 s after scheduling. A first failure brings a second
                // attempt 10 s later, a second failure brings a third 60 s later, and a third
                // failure ends the cycle.
                if (retryCount == 1) {
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scheduleRequest();
                        }
                    }, 10000); // 10秒钟后重试
                } else if (retryCount == 2) {
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scheduleRequest();
                        }
                    }, 60000); // 60秒钟后重试
                } else {
                    AppLog.log(ServerListManager.class.getSimpleName(), "静默请求失败，不再进行请求");
                }
            }
        });
    }


    public void reset() {
        AppLog.log(ServerListManager.class.getSimpleName(), "静默数据清空");
        retryCount = 0;
        // Drops any pending delayed request or retry queued on this handler.
        retryHandler.removeCallbacksAndMessages(null);
    }

    public void scheduleRequest() {
        // 如果静默缓存不为空,则不需要请求
        if (ServerCache.getFreshCache(432000000L) == null) {
            if (retryCount == 0) {
                // 第一次请求,10s后执行
                AppLog.log(ServerListManager.class.getSimpleName(), "第一次延迟10s执行静默请求");
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestSilently();
                    }
                }, 10000);
            } else requestSilently();
        }
    }

    static class RetryHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
