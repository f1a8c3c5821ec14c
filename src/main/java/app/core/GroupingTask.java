/*
 * Runs on the ping pool: regroups and sorts all servers for the owner's ping mode, then reports
 * the owner's server list to its outer callback, if one is set.
 */
package app.core;

import app.log.AppLog;
import app.settings.ServerListManager;

class GroupingTask implements Runnable {
    final GroupingCallback owner;

    GroupingTask(GroupingCallback callback) {
        owner = callback;
    }

    @Override
    public void run() {
        AppLog.log(ServerListManager.class.getSimpleName(), "开始分组处理");
        ServerPinger.groupAndSortServers(owner.isAllPing);
        if (null != owner.callback)
            owner.callback.onSuccess(owner.servers);
    }
}
