package com.mellevex.game;

import android.util.Log;

/**
 * The game's settings shared with the sign-in glue.
 */
public class E2WApp {

    /**
     * Set by the game; 1001 sends results to Unity.
     */
    public static int Platform;

    public static void LogLocal(String line) {
        Log.d("E2WApp", line);
    }
}
