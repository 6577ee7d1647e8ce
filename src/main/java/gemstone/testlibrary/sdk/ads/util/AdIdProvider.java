/*
 * Supplies the Google advertising ID without blocking the caller. While the cached ID is empty and
 * Play services report as available, each call starts a background thread to fetch the ID. The
 * call then returns whatever is cached, which stays empty until a fetch finishes.
 */
package gemstone.testlibrary.sdk.ads.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public final class AdIdProvider {

    /**
     * volatile, so the value written by the fetch thread is visible to later callers on other
     * threads.
     */
    private static volatile String advertisingId = "";
    private static boolean adIdRequested = false;

    public static final String getAdvertisingId(final Context context) {

        // A new fetch thread starts on every call made while the ID is still empty.
        if (!StringUtils.isNotEmpty(advertisingId) && isGooglePlayAvailable(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any of the caught failures leaves the cached ID empty, so a later call
                        // tries again.
                        advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    } catch (IllegalStateException e) {
                    } catch (GooglePlayServicesRepairableException e) {
                    } catch (IOException e) {
                    } catch (GooglePlayServicesNotAvailableException e) {
                    }
                }
            }).start();
        }

        return advertisingId;
    }

    /**
     * Any exception or Error thrown by the check is treated as unavailable.
     */
    public static final boolean isGooglePlayAvailable(Context context) {

        try {
            int availableCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (availableCode == ConnectionResult.SUCCESS) {
                return true;
            }
        } catch (Exception | Error e) {
        }
        return false;
    }

}
