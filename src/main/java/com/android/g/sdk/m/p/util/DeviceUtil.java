package com.android.g.sdk.m.p.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen facts. The display info is read once and kept; refreshDisplayInfo reads it again, so a
 * rotation since the last read is picked up.
 */
public final class DeviceUtil {

    private static DisplayMetrics displayMetrics;
    private static int orientation;

    public static void refreshDisplayInfo(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setTo(resources.getDisplayMetrics());
        displayMetrics = metrics;
        orientation = resources.getConfiguration().orientation;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        if (displayMetrics == null) {
            refreshDisplayInfo(context);
        }
        return displayMetrics;
    }

    /**
     * A screen layout of large or more counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns {width, height} in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static float getDensity(Context context) {
        return getDisplayMetrics(context).density;
    }

    public static boolean isLandscape(Context context) {
        getDisplayMetrics(context);
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
