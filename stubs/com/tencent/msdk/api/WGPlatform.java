/* Stand-in for the Tencent MSDK (a sign-in service that can't be had here): only what the game's sign-in glue calls. */
package com.tencent.msdk.api;

import android.util.Log;

import com.tencent.msdk.consts.EPlatform;

public class WGPlatform {

    /**
     * Starts a login on the platform asked for; the stand-in only writes it to the log.
     */
    public static void WGLogin(EPlatform platform) {
        Log.d("WGPlatform", "WGLogin " + platform);
    }
}
