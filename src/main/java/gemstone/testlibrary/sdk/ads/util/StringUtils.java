/*
 * Null-safe emptiness check: true only for a non-null string with at least one character.
 */
package gemstone.testlibrary.sdk.ads.util;

public class StringUtils {

    public static boolean isNotEmpty(String src) {
        return src != null && src.length() > 0;
    }

}
