/*
 * Runs on the ping pool: sorts one title's servers and resets the selection to index zero with no
 * current server. It then reports the title's servers to the outer callback, if one is set.
 */
package app.core;

import app.log.AppLog;
import app.settings.ServerListManager;

class TitleTask implements Runnable {
    final TitleCallback owner;

    TitleTask(TitleCallback callback) {
        owner = callback;
    }

    @Override
    public void run() {
        AppLog.log(ServerListManager.class.getSimpleName(), "开始分组处理");
        ServerPinger.sortTitleServers(owner.title);
        //选取第一个ip
        ServerListManager.getInstance().serverIndex = 0;
        ServerListManager.getInstance().setCurrentServer(null);
        if (null != owner.callback)
            owner.callback.onSuccess(owner.title.haloServers);
    }
}
