/*
 * Keeps per-key histories of ad click and ad show times in preferences, as millisecond timestamps
 * joined with "#", newest first. The record methods prepend the current time and trim the history
 * to a remotely configured cap. isAdLimitReached uses the oldest retained entry to decide whether
 * the cap was reached within the last day. buildAdSummary turns both histories into a short text
 * of counts, times and whether ads will be fetched.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.log.AppLog;
import app.prefs.PreferenceEditor;
import app.prefs.impl.ContextInitializer;
import app.settings.RemoteConfigManager;
import app.util.ExpiryParser;
import com.fenrivel.hulovpn.SwanApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Records ad impression and click events.
 */
public abstract class AdRecords {

    public static void recordAdClick() {
        String clickTime = System.currentTimeMillis() + "";
        AppLog.log(AdRecords.class.getSimpleName(), "addAdClickRecord");
        // The cap from remote config is narrowed to int before it bounds the stored history.
        addRecord(SwanApplication.getAppContext(), clickTime, "ad_click_record", (int) RemoteConfigManager.getInstance().getAdClickCap());
    }

    public static void recordAdShow() {
        String showTime = System.currentTimeMillis() + "";
        AppLog.log(AdRecords.class.getSimpleName(), "addAdShowRecord");
        addRecord(SwanApplication.getAppContext(), showTime, "ad_show_record", (int) RemoteConfigManager.getInstance().getAdShowCap());
    }


    public static String buildAdSummary(Context context) {
        PreferenceEditor prefs = new ContextInitializer(context);
        StringBuffer sb = new StringBuffer();
        String clickLog = prefs.getString("ad_click_record");
        String showLog = prefs.getString("ad_show_record");
        String[] clickRecords = new String[0];
        String[] showRecords = new String[0];
        String clickTime = "";
        String showTime = "";
        if (!TextUtils.isEmpty(clickLog)) {
            clickRecords = clickLog.split("#");
            if (clickRecords.length > 0) {
                // split keeps the order written by addRecord, so the last element is the oldest
                // retained timestamp, not the newest.
                clickTime = clickRecords[clickRecords.length - 1];
            }
        }
        if (!TextUtils.isEmpty(showLog)) {
            showRecords = showLog.split("#");
            if (showRecords.length > 0) {
                showTime = showRecords[showRecords.length - 1];
            }
        }

        // The pattern gives day of month plus hour and minute, formatted in the default locale and
        // time zone.
        DateFormat dateFormat = new SimpleDateFormat("dd日HH:mm");
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(clickTime)) {
            calendar.setTimeInMillis(ExpiryParser.parseTime(clickTime));
            clickTime = dateFormat.format(calendar.getTime());
        } else {
            clickTime = "无点击";
        }
        if (!TextUtils.isEmpty(showTime)) {
            calendar.setTimeInMillis(ExpiryParser.parseTime(showTime));
            showTime = dateFormat.format(calendar.getTime());
        } else {
            showTime = "无展示";
        }
        sb.append("展示：" + showRecords.length + "次")
                .append("时间：" + showTime)
                .append("\n")
                .append("点击：" + clickRecords.length + "次")
                .append("时间：" + clickTime)
                .append("\n");
        boolean fetchBlocked = isAdFetchBlocked(context);
        boolean showLimitReached = isAdShowLimitReached(context);
        // isAdFetchBlocked returns false in every case, so only the show cap decides which status
        // text is appended.
        return sb.append(!fetchBlocked && !showLimitReached ? "会拉取广告" : "不再拉取广告").toString();
    }

    public static boolean isAdLimitReached(Context context, final String key, int maxCount) {
        ContextInitializer prefs = new ContextInitializer(context);
        String records = prefs.getString(key);
        String[] recorded = records.split("#");
        List<String> recordList = new ArrayList<String>(Arrays.asList(recorded));

        String lastRecord = "";
        if (recordList.size() > 0) {
            lastRecord = recordList.get(recordList.size() - 1);
        }
        // Histories are trimmed to maxCount and stored newest first, so a full list whose oldest
        // entry is younger than a day means maxCount events fell within 24 hours. Example: with
        // cap 3, stored t4#t3#t2 with t2 ten hours old gives true; if t2 is 25 hours old it gives
        // false.
        return recorded.length >= maxCount && System.currentTimeMillis() - ExpiryParser.parseTime(lastRecord) < DateUtils.DAY_IN_MILLIS;
    }

    public static boolean isAdFetchBlocked(Context context) {
        return false;
    }

    /**
     * 24小时内展示次数是否已达上限
     */
    public static boolean isAdShowLimitReached(Context context) {
        return isAdLimitReached(context, "ad_show_record", (int) RemoteConfigManager.getInstance().getAdShowCap());
    }

    public static void addRecord(Context context, String time, final String key, int maxCount) {
        PreferenceEditor prefs = new ContextInitializer(context);
        String records = prefs.getString(key);

        String[] recorded = records.split("#");


        List<String> recordList = new ArrayList<String>(Arrays.asList(recorded));
        // The new time goes to the front, so the stored string stays newest first.
        recordList.add(0, time);
        // Example with maxCount 3: stored t3#t2#t1 plus t4 becomes t4#t3#t2#t1, and subList(0, 3)
        // keeps t4#t3#t2. When maxCount is zero or less, records is written back unchanged and the
        // new time is dropped.
        if (recorded.length >= maxCount) {
            if (maxCount > 0) {
                records = ExpiryParser.joinWithSeparator(
                        recordList.subList(0, maxCount).listIterator(),
                        "#");
            }
        } else {
            records = ExpiryParser.joinWithSeparator(
                    recordList.listIterator(),
                    "#");
        }
        prefs.putString(key, records);
        prefs.apply();
    }
}
