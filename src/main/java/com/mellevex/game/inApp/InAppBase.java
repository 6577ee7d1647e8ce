/*
 * Each public method calls UnitySendMessage on the same game object and names the Unity method to
 * run. The message is an empty string for every method except onLoginFailed, which passes the
 * reason.
 */
package com.mellevex.game.inApp;

import com.unity3d.player.UnityPlayer;

/**
 * Tells the game, through Unity's "DontDestroy_Qin" object, what the sign-in did.
 */
public class InAppBase {

    void QinUnityMessage(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }

    public void stopWaiting() {
        QinUnityMessage("DontDestroy_Qin", "stopWaiting", "");
    }

    public void letUserLogin() {
        QinUnityMessage("DontDestroy_Qin", "letUserLogin", "");
    }

    public void letUserLogout() {
        QinUnityMessage("DontDestroy_Qin", "letUserLogout", "");
    }

    public void onLoginFailed(String reason) {
        QinUnityMessage("DontDestroy_Qin", "onLoginFailed", reason != null ? reason : "");
    }
}
