package com.android.g.sdk.m.p.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInfoUtil {

    /**
     * The app's versionName, or "" where it has none.
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The id of the named resource in the app's package, 0 where there is none.
     */
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
