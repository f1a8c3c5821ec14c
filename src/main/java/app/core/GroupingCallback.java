/*
 * Adapts a finished ping into the grouping step. On success it schedules a GroupingTask on the
 * ping pool, carrying the ping mode, the outer callback and the original server list.
 */
package app.core;

import app.settings.ServerListManager;
import app.util.PingUtils;
import com.fenrivel.hulovpn.ui.model.HaloServer;

import java.util.List;

/**
 * Bridges a finished ping to grouping. onError is passed on to the outer callback.
 */
class GroupingCallback implements ServerListManager.ServerListCallback {
    final boolean isAllPing;
    final ServerListManager.ServerListCallback callback;
    final List<HaloServer> servers;

    GroupingCallback(final boolean isAllPing, ServerListManager.ServerListCallback callback, List<HaloServer> servers) {
        this.isAllPing = isAllPing;
        this.callback = callback;
        this.servers = servers;
    }

    @Override
    public void onSuccess(List<HaloServer> modelList) {
        // modelList is ignored; the task later reports the servers list given to the constructor.
        PingUtils.getSchedulePool().submit(new GroupingTask(this));
    }

    @Override
    public void onError(String errorMsg) {
        if (null != callback)
            callback.onError(errorMsg);
    }
}
