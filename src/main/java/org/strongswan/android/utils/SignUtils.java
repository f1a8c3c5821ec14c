package org.strongswan.android.utils;

import android.text.TextUtils;

import java.util.Collections;

import app.log.AppLog;
import app.util.CryptoUtils;
import app.util.SignUtils2;

/**
 * The request sign, and the reversible form in which keys and the saved account are kept
 * (getEData / getDData).
 */
public class SignUtils {
    // 16 characters: an AES-128 key for the stored values
    private static final String DATA_KEY = "fenrivel-hulovpn";

    /**
     * The salted hash of "time=" + data, as SignUtils2.signParams makes it.
     */
    public static String getSign(String data) {
        return SignUtils2.signParams(Collections.singletonMap("time", data));
    }

    public static String getEData(String plain) {
        try {
            return CryptoUtils.encrypt(plain, DATA_KEY);
        } catch (Exception e) {
            AppLog.logException(e);
            return "";
        }
    }

    /**
     * Undoes getEData; "" or null, or anything it can't open, gives "".
     */
    public static String getDData(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            return CryptoUtils.decrypt(data, DATA_KEY);
        } catch (Exception e) {
            AppLog.logException(e);
            return "";
        }
    }
}
