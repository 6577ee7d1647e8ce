/* Stand-in for Unity (the game engine that hosts this code): UnitySendMessage writes what the game would get to the log. */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("Unity", gameObject + " " + method + " " + message);
    }
}
