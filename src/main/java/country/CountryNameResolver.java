package country;

import java.util.Locale;

/**
 * English display names of ISO country codes ("JP" → "Japan").
 */
public class CountryNameResolver {
    public static String getCountryName(String code) {
        if (code == null || code.isEmpty()) {
            return "";
        }
        return new Locale("", code.toUpperCase(Locale.US)).getDisplayCountry(Locale.ENGLISH);
    }
}
