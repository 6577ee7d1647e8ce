/*
 * Turns all SDK logging on or off with a switch read once, at class load, from debug.properties in
 * the public Downloads folder. Messages go to Logcat under one fixed tag, with the caller's tag
 * folded into the text.
 */
package gemstone.testlibrary.sdk.ads.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class LogUtil {

    /**
     * Fixed for the life of the process; edits to the file after class load have no effect.
     */
    private static boolean debugEnabled;

    static {

        FileInputStream is = null;
        try {
            // Starts false, so a failure before the property is parsed leaves logging off.
            debugEnabled = false;
            is = new FileInputStream(new File(Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                    "debug.properties"));
            Properties pro = new Properties();
            pro.load(is);
            String debug = pro.getProperty("debug", "false");
            // Only the exact lowercase value true turns logging on; any other value, or a missing
            // key, keeps it off.
            debugEnabled = "true".equals(debug);
        } catch (IOException e) {
            e.printStackTrace();
            debugEnabled = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public static void logError(String tag, String msg) {
        if (debugEnabled) {
            Log.e("GemOnlineSDK", formatMessage(tag, msg));
        }
    }

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            Log.d("GemOnlineSDK", formatMessage(tag, msg));
        }
    }

    public static void logVerbose(String tag, String msg) {
        if (debugEnabled) {
            Log.v("GemOnlineSDK", formatMessage(tag, msg));
        }
    }

    /**
     * For example, tag GSInterstitialCtrl and message dialog shown give "tag: GSInterstitialCtrl,
     * Log: dialog shown".
     */
    private static String formatMessage(String tag, String msg) {
        return String.format("tag: %s, Log: %s",
                tag, msg);
    }

}
