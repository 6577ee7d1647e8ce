/*
 * Reads build, network, telephony, Android id and user-agent values for the ad request through
 * static calls and keeps no state. The getters that ask a system service or a setting turn a null
 * from the platform into an empty string. The MAC, IMEI and IMSI reads also turn a
 * SecurityException into an empty string.
 */
package com.android.g.sdk.m.p.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device facts sent with the ad request. Where the platform refuses one (a SecurityException or
 * no value), it is "".
 */
public final class DeviceInfoUtil {

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getVendor() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getMacAddress(Context context) {
        try {
            // WifiManager is taken from the application context, since it is an app-wide service.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return orEmpty(wifiManager.getConnectionInfo().getMacAddress());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getImei(Context context) {
        try {
            return orEmpty(getTelephonyManager(context).getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            return orEmpty(getTelephonyManager(context).getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * The network operator string is the MCC followed by the MNC of the current network.
     */
    public static String getCarrierNumber(Context context) {
        return orEmpty(getTelephonyManager(context).getNetworkOperator());
    }

    /**
     * The SHA-1 of the Android id, in lower-case hex.
     */
    public static String getO1(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            // getBytes uses the platform default charset, which is UTF-8 on Android; each of the
            // 20 digest bytes becomes two hex digits, so the result is 40 characters long.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static String getUserAgent(Context context) {
        return orEmpty(WebSettings.getDefaultUserAgent(context));
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }
}
