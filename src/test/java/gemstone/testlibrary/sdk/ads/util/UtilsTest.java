/*
 * Robolectric tests for three helpers in this package, all using the shadowed services of one
 * Application. NetworkUtils.getNetworkType is given no network, a Wi-Fi network and a mobile
 * network across four telephony generations. AdIdProvider.getAdvertisingId is expected to answer
 * empty while the Play services lookup is blocked, and to return an id once the lookup can run.
 * LogUtil.logDebug is checked after a debug.properties file is written to the public Downloads
 * directory.
 */
package gemstone.testlibrary.sdk.ads.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Makes a connected network of the given type the active one, replacing any earlier one.
     * ShadowNetworkInfo.newInstance takes no type name, so the name is written into the private
     * mTypeName field by reflection.
     */
    private void activeNetwork(int type, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void networkTypeFromTheActiveNetworkAndTheMobileGeneration() {
        String[] types = new String[6];
        // No active network at all, for which the assertion expects "unknown".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        types[0] = NetworkUtils.getNetworkType(app);
        // The name is padded and lower case, yet "WIFI" is expected, so the label must not be the
        // name passed through as given.
        activeNetwork(ConnectivityManager.TYPE_WIFI, " wifi ");
        types[1] = NetworkUtils.getNetworkType(app);
        activeNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        int[] generations = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR};
        // Keeps the same mobile network but sets a new generation each pass, filling slots 2 to 5.
        // EDGE gives "2G", UMTS gives "3G" and LTE gives "4G", while NR is expected as "unknown".
        for (int i = 0; i < 4; i++) {
            shadowOf(telephony).setNetworkType(generations[i]);
            types[i + 2] = NetworkUtils.getNetworkType(app);
        }
        assertEquals(Arrays.asList("unknown", "WIFI", "2G", "3G", "4G", "unknown"), Arrays.asList(types));
    }

    @Test
    public void advertisingIdIsEmptyUntilItsLookupHasRun() throws Exception {
        // Clears the cached static id, which an earlier test in the same class loader could have
        // filled.
        ReflectionHelpers.setStaticField(AdIdProvider.class, "advertisingId", "");
        // getAdvertisingIdInfo is static synchronized, so holding this lock stalls it. Java locks
        // are reentrant, so a lookup on this thread would not stall. The expected empty answer
        // therefore requires the lookup to run on another thread.
        synchronized (AdvertisingIdClient.class) { // holds the lookup until the first answer is in
            assertEquals("", AdIdProvider.getAdvertisingId(app));
        }
        // Polls up to 100 times at 10 ms, about one second, for the released lookup to store its
        // id.
        for (int i = 0; i < 100 && AdIdProvider.getAdvertisingId(app).isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertNotEquals("", AdIdProvider.getAdvertisingId(app));
    }

    /**
     * Writes the given properties as debug.properties in the shared Downloads directory, creating
     * the directory first, then logs message m under tag T.
     */
    private void logWith(String properties) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        FileWriter writer = new FileWriter(new File(downloads, "debug.properties"));
        writer.write(properties);
        writer.close();
        LogUtil.logDebug("T", "m");
    }

    // each configuration gets its own class loader, so LogUtil reads the file anew
    @Test
    @Config(instrumentedPackages = "gemstone.testlibrary.sdk.ads.util")
    public void logUtilLogsWithDebugTrue() throws Exception {
        logWith("debug=true\n");
        // The message is expected under the tag GemOnlineSDK, formatted as "tag: T, Log: m".
        assertEquals("tag: T, Log: m", ShadowLog.getLogsForTag("GemOnlineSDK").get(0).msg);
    }

    @Test
    @Config(instrumentedPackages = "gemstone.testlibrary.sdk")
    public void logUtilIsSilentOtherwise() throws Exception {
        // Expects upper-case TRUE to leave logging off.
        logWith("debug=TRUE\n");
        assertEquals(0, ShadowLog.getLogsForTag("GemOnlineSDK").size());
    }
}
