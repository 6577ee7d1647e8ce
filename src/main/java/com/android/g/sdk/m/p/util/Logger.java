package com.android.g.sdk.m.p.util;

import android.util.Log;

/**
 * The SDK's logger, writing to the device log.
 */
public final class Logger {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }
}
