/*
 * Adapts a finished ping for one title. On success it schedules a TitleTask on the ping pool;
 * errors go straight to the outer callback when one is set.
 */
package app.core;

import app.settings.ServerListManager;
import app.util.PingUtils;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.fenrivel.hulovpn.ui.model.HaloServerTitle;

import java.util.List;

class TitleCallback implements ServerListManager.ServerListCallback {
    final HaloServerTitle title;
    final ServerListManager.ServerListCallback callback;

    TitleCallback(HaloServerTitle title, ServerListManager.ServerListCallback callback) {
        this.title = title;
        this.callback = callback;
    }

    @Override
    public void onSuccess(List<HaloServer> modelList) {
        // modelList is ignored; TitleTask reports the title's own server list instead.
        PingUtils.getSchedulePool().submit(new TitleTask(this));
    }

    @Override
    public void onError(String errorMsg) {
        if (null != callback)
            callback.onError(errorMsg);
    }
}
