/*
 * Converts dip to pixels with the current display density, rounded to the nearest pixel: 50 dip at
 * density 1.5 gives 75.5, which is cut to 75 px.
 */
package com.android.g.sdk.m.p.util;

import android.content.Context;

public final class DimenUtil {

    public static int dipToPx(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns {widthPx, heightPx}.
     */
    public static int[] dipToPixels(Context context, int widthDip, int heightDip) {
        return new int[]{dipToPx(context, widthDip), dipToPx(context, heightDip)};
    }
}
