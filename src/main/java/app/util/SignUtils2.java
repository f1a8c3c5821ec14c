/*
 * Signs a map of request parameters: signParams sorts the entries by key and joins them as
 * key=value pairs with '&', and saltAndHash wraps that string in the salt on both sides and
 * returns its MD5 as 32 lowercase hex characters. The same map contents always give the same
 * signature regardless of the map's own iteration order.
 */
package app.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.log.AppLog;

public abstract class SignUtils2 {
    /**
     * Only the unsalted string is logged; the hash covers salt + str + salt.
     */
    private static String saltAndHash(String str) {
        StringBuilder builder = new StringBuilder();
        builder.append("YOUR_SIGN_SALT");
        builder.append(str);
        builder.append("YOUR_SIGN_SALT");
        AppLog.debug(SignUtils2.class.getSimpleName(), "生成的字符串："+str);
        return md5(builder.toString());
    }

    public static String signParams(Map map) {
        StringBuilder paramsKeyValue = new StringBuilder();
        // Keys must be non-null Strings, since compare casts and calls compareTo; a null value is
        // appended as the text "null".
        Map treeMap = new TreeMap(new Comparator() {
            public int compareKeys(String key, String otherKey) {
                return key.compareTo(otherKey);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareKeys((String) o1, (String) o2);
            }
        });
        treeMap.putAll(map);
        int i = 0;
        for (Map.Entry entry : (Set<Map.Entry>) treeMap.entrySet()) {
            paramsKeyValue.append((String) entry.getKey());
            paramsKeyValue.append("=");
            paramsKeyValue.append((String) entry.getValue());
            // The '&' goes between entries only, so {b=2, a=1} becomes "a=1&b=2", and an empty map
            // gives an empty string before salting.
            if (i < treeMap.size() - 1) {
                paramsKeyValue.append("&");
            }
            i += 1;
        }
        AppLog.debug("getSortedParamsKeyValue", paramsKeyValue.toString());
        return saltAndHash(paramsKeyValue.toString());
    }

    private static String md5(String str) {
        return md5Hex(str.getBytes(Charset.forName("UTF-8")));
    }

    private static String md5Hex(byte[] bytes) {
        char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);
            byte[] digest = messageDigest.digest();
            char[] hexChars = new char[32];
            int pos = 0;
            // Each of the 16 digest bytes yields two characters, high nibble then low; >>> after
            // sign extension still leaves the high nibble in the low four bits, so byte -1 (0xFF)
            // gives 'f','f'.
            for (int i = 0; i < 16; i++) {
                byte value = digest[i];
                int next = pos + 1;
                hexChars[pos] = hexDigits[(value >>> 4) & 15];
                pos += 2;
                hexChars[next] = hexDigits[value & 15];
            }
            return new String(hexChars);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
