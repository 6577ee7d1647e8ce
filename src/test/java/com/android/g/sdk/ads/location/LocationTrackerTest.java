/*
 * Tests the shared location tracker. startLocating picks providers from the granted location
 * permissions, keeps the first fix with a COARSE or FINAL type until reset, and stops updates
 * after ten seconds without a fix. The cell area code and cell id are read from the telephony
 * manager only with permission and only on a GSM cell. The first test ties this to ad requests:
 * creating the event service starts locating, and a banner POST carries the fix and cell fields
 * until the service is destroyed.
 */
package com.android.g.sdk.ads.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.android.g.sdk.ads.interstitial.BannerController;
import com.android.g.sdk.m.p.GSAdSize;
import com.android.g.sdk.tracking.service.GSEventHandleService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import support.AdServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTrackerTest extends AdServerTest {

    /**
     * getInstance hands out the tracker the tests share. Its fix is cleared either by reset or by
     * destroying the service.
     */
    private final LocationTracker tracker = LocationTracker.getInstance();
    private ShadowLocationManager locationManager;

    /**
     * Both providers are enabled before each test, so only the granted permission decides which
     * providers get requests.
     */
    @Before
    public void enableProviders() {
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Builds a fix with a chosen latitude, a fixed longitude of 2.5 and an accuracy of 10, so
     * tests tell fixes apart by latitude.
     */
    private static Location location(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(2.5);
        location.setAccuracy(10);
        return location;
    }

    @Test
    public void serviceLocatesAndTheFixGoesIntoTheAdRequestUntilTheServiceEnds() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4660, 77);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        // Creating the service without a start command is enough to begin locating with fine
        // permission. The GPS fix is simulated after that.
        ServiceController<GSEventHandleService> service = Robolectric.buildService(GSEventHandleService.class).create();
        locationManager.simulateLocation(location(LocationManager.GPS_PROVIDER, 48.5));
        idle();

        BannerController banner = new BannerController(Robolectric.buildActivity(Activity.class).setup().get());
        banner.setAdKeys("key", "channel");
        banner.setAdSize(GSAdSize.BANNER);
        banner.requestAd();
        waitForRequests("POST", 1);
        String request = requests("POST").get(0);
        // The fields come out as lat 48.5, lon 2.5 and accuracy 10.0, then geotype 1 for this GPS
        // fix, then the GSM cell's lac 4660 and cid 77.
        assertEquals("48.5 2.5 10.0 1 4660 77", field(request, "lat") + " " + field(request, "lon") + " "
                + field(request, "accu") + " " + field(request, "geotype") + " " + field(request, "lac") + " "
                + field(request, "cid"));

        // Destroying the service drops the kept fix.
        service.destroy();
        assertNull(tracker.getLastFix(app));
        banner.destroy();
    }

    @Test
    public void permissionChoosesTheProvidersAndTheFirstFixIsKeptUntilReset() {
        // Without any location permission, no listener is registered.
        tracker.startLocating(app);
        assertEquals(0, locationManager.getLocationUpdateListeners().size());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        tracker.startLocating(app);
        // Coarse permission alone asks only the network provider, never GPS. Of the two network
        // fixes, only the first (latitude 1) is kept, and it is typed COARSE.
        assertEquals(0, locationManager.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
        locationManager.simulateLocation(location(LocationManager.NETWORK_PROVIDER, 1));
        locationManager.simulateLocation(location(LocationManager.NETWORK_PROVIDER, 2));
        idle();
        assertEquals("COARSE", tracker.getLastFix(app).getLocType());
        assertEquals(1, tracker.getLastFix(app).getLocation().getLatitude(), 0);

        // reset forgets the fix so a new request can store one. With fine permission, GPS is
        // requested and its fix is typed FINAL.
        tracker.reset();
        assertNull(tracker.getLastFix(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tracker.startLocating(app);
        assertEquals(1, locationManager.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
        locationManager.simulateLocation(location(LocationManager.GPS_PROVIDER, 3));
        idle();
        assertEquals("FINAL", tracker.getLastFix(app).getLocType());
    }

    @Test
    public void updatesStopAfterTenSecondsWithoutAFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tracker.startLocating(app);
        // Ten seconds without a fix removes all listeners, so a fix that arrives later is not
        // recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, locationManager.getLocationUpdateListeners().size());
        locationManager.simulateLocation(location(LocationManager.GPS_PROVIDER, 3));
        idle();
        assertNull(tracker.getLastFix(app));
    }

    @Test
    public void cellLacAndIdOnlyWithPermissionOnGsm() {
        GsmCellLocation gsm = new GsmCellLocation();
        gsm.setLacAndCid(4660, 77);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCellLocation(gsm);
        // Without permission, both the lac and the cid are empty strings.
        assertEquals("", tracker.getCellLac(app) + tracker.getCellId(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("4660", tracker.getCellLac(app));
        assertEquals("77", tracker.getCellId(app));
        // A CDMA cell location gives empty strings even with permission.
        shadowOf(telephony).setCellLocation(new CdmaCellLocation());
        assertTrue(tracker.getCellLac(app).isEmpty() && tracker.getCellId(app).isEmpty());
    }
}
