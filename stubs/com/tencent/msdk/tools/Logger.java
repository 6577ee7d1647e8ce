/* Stand-in for the Tencent MSDK (a sign-in service that can't be had here): only what the game's sign-in glue calls. */
package com.tencent.msdk.tools;

import android.util.Log;

public class Logger {

    public static void d(String msg) {
        Log.d("MSDK", msg);
    }
}
