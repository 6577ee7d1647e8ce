/*
 * Decodes Base64 text to bytes with the Android codec in DEFAULT mode; malformed input makes
 * Base64.decode throw IllegalArgumentException.
 */
package gemstone.testlibrary.sdk.ads.util;

import android.util.Base64;

public final class Base64Decoder {

    private static byte[] key = {0, 0, 0, 0, 0, 0, 0, 0};

    private static final char[] alphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();

    public static byte[] decode(String s) {

        return Base64.decode(s, Base64.DEFAULT);

    }


}
