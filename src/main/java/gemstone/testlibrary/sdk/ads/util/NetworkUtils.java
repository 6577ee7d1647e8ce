/*
 * Reads the current connection type and the Wi-Fi identifiers from the platform network services.
 * getNetworkType returns WIFI for a Wi-Fi network and a 2G, 3G or 4G label for mobile networks. It
 * returns unknown when there is no active network or the mobile subtype is not mapped.
 */
package gemstone.testlibrary.sdk.ads.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        String type = "unknown";
        // A null active network means no connection and keeps the unknown label.
        if (activeNetInfo != null) {
            // The type name is compared trimmed and case-insensitively; any network other than
            // Wi-Fi, not only mobile, goes to the telephony lookup.
            if (activeNetInfo.getTypeName().trim().equalsIgnoreCase("wifi")) {
                type = "WIFI";
            } else {
                type = getMobileNetworkType(context);
            }
        }
        return type;
    }

    private static String getMobileNetworkType(Context context) {
        String type = "unknown";
        TelephonyManager tm = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        int currentNetworkType = tm.getNetworkType();
        System.err.println(currentNetworkType);

        // Groups radio subtypes into generations. For example, NETWORK_TYPE_HSPAP gives 3G and
        // NETWORK_TYPE_LTE gives 4G, while any subtype not listed falls through to unknown.
        switch (currentNetworkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return type;
        }
    }

    /**
     * The BSSID of the current Wi-Fi connection, or null where there is none.
     */
    public static String getBssid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getBSSID();
    }

    /**
     * The SSID of the current Wi-Fi connection.
     */
    public static String getSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // WifiInfo wraps the SSID in double quotes when it decodes as UTF-8.
        return wifiManager.getConnectionInfo().getSSID();
    }
}
