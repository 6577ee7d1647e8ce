/* Stand-in for the Tencent ad SDK (an ad service that can't be had here): only what the game's sign-in glue calls, written to the log. */
package com.tencent.singlegame.adsdk;

import android.util.Log;

public class AdSDK {

    public static void setLoginData(String type, String appId, String openId, int loginType) {
        Log.d("AdSDK", "setLoginData " + type + " " + appId + " " + openId + " " + loginType);
    }

    public static void showStartAdView() {
        Log.d("AdSDK", "showStartAdView");
    }
}
