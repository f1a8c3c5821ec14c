package app.util;

import android.content.Context;
import android.text.TextUtils;

import com.fenrivel.hulovpn.SwanApplication;
import com.fenrivel.hulovpn.db.model.CacheBean;
import com.fenrivel.hulovpn.db.model.ServerRecordBean;
import com.fenrivel.hulovpn.ui.model.FirebaseServerResult;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import db.AppDatabase;

/**
 * The server list kept in the database with the key it came with, the list bundled with the app,
 * and the latest connect outcome of each server IP.
 */
public class ServerCache {
    public static String cacheKey = "server_list";

    private static final Gson gson = new Gson();

    private static AppDatabase database() {
        return AppDatabase.getInstance(SwanApplication.getAppContext());
    }

    /**
     * The stored list (source 4, server cache) with its client key, or null when none is stored.
     */
    public static FirebaseServerResult getCache() {
        List<CacheBean> beans = database().cacheDao().queryByType(cacheKey);
        if (beans.isEmpty()) {
            return null;
        }
        CacheBean bean = beans.get(beans.size() - 1);
        FirebaseServerResult result = new FirebaseServerResult();
        result.haloServers = gson.fromJson(bean.cacheData, new TypeToken<List<HaloServer>>() {}.getType());
        result.serverListSource = 4;
        result.updateTime = String.valueOf(bean.expireTime);
        result.clientKey = bean.cacheTag;
        return result;
    }

    /**
     * The stored list when it was saved less than maxAgeMs ago, else null.
     */
    public static FirebaseServerResult getFreshCache(long maxAgeMs) {
        FirebaseServerResult result = getCache();
        if (result == null || System.currentTimeMillis() - Long.parseLong(result.updateTime) >= maxAgeMs) {
            return null;
        }
        return result;
    }

    /**
     * The list that ships with the app (asset default_servers.json, source 3).
     */
    public static FirebaseServerResult getDefaultCache() {
        Context context = SwanApplication.getAppContext();
        FirebaseServerResult result = gson.fromJson(DeviceInfo.readAsset(context, "default_servers.json"), FirebaseServerResult.class);
        result.serverListSource = 3;
        return result;
    }

    /**
     * Replaces the stored list; key is the backend's key for it (SignUtils.getDData gives the
     * password key back).
     */
    public static void save(String cacheKey, String key, List<HaloServer> list) {
        CacheBean bean = new CacheBean();
        bean.expireTime = System.currentTimeMillis();
        bean.cacheKey = cacheKey;
        bean.cacheTag = TextUtils.isEmpty(key) ? "" : key;
        bean.cacheData = gson.toJson(list);
        database().cacheDao().deleteByType(cacheKey);
        database().cacheDao().insert(bean);
    }

    public static List<ServerRecordBean> getConnectedRecords(int limit) {
        return database().serverRecordDao().queryTopSuccess(limit);
    }

    public static List<ServerRecordBean> getFailedRecords(int limit) {
        return database().serverRecordDao().queryTopFail(limit);
    }

    /**
     * Keeps only the latest outcome of a server IP: a success time or a fail time.
     */
    public static void recordServerResult(String ip, long successTime, long failTime) {
        ServerRecordBean bean = new ServerRecordBean();
        bean.serverAddress = ip;
        bean.connectTime = successTime;
        bean.usedTime = failTime;
        database().serverRecordDao().deleteByServerIp(ip);
        database().serverRecordDao().insert(bean);
    }
}
