package app.util;

/**
 * Text helpers.
 */
public abstract class TextHelper {

    /**
     * The text without surrounding blanks; null gives "".
     */
    public static String normalize(String text) {
        return text == null ? "" : text.trim();
    }
}
