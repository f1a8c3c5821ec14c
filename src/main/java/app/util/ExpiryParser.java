package app.util;

import java.util.Iterator;

/**
 * String and number helpers: joining, checking and reading stored numbers.
 */
public abstract class ExpiryParser {

    /**
     * True when the text holds something other than blanks.
     */
    public static boolean isValid(String text) {
        return text != null && text.trim().length() > 0;
    }

    /**
     * Joins the items with the separator, e.g. [a, b] and "," give "a,b".
     */
    public static String join(Iterator<?> iterator, String separator) {
        StringBuilder builder = new StringBuilder();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static String joinWithSeparator(Iterator<String> iterator, String separator) {
        return join(iterator, separator);
    }

    /**
     * A stored count; empty or unreadable text counts as 0.
     */
    public static int parseCount(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A stored expiry in milliseconds; empty or unreadable text gives 0, which has passed.
     */
    public static long parseExpiry(String text) {
        return parseTime(text);
    }

    /**
     * A stored time in milliseconds; empty or unreadable text gives 0.
     */
    public static long parseTime(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return 0L;
        }
    }
}
