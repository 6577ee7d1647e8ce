/*
 * Checks the same locating rules for GpsLocator. requestLocation registers only the providers its
 * permissions allow, the first fix is cached with a COARSE or FINAL type until reset, and updates
 * end after ten seconds. fix simulates a location and idles the main looper so the update is
 * delivered before the assertions.
 */
package gemstone.testlibrary.sdk.ads.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsLocatorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getInstance returns a shared locator, so reset runs after each test to clear its cached fix.
     */
    private final GpsLocator locator = GpsLocator.getInstance();
    private final ShadowLocationManager locationManager =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    @After
    public void reset() {
        locator.reset();
    }

    /**
     * The idle after the simulated fix lets the listener on the main looper receive it before
     * getLastLocation is read.
     */
    private void fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        locationManager.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneFixIsCachedByPermissionUntilReset() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // No permission is granted yet, so no listener is registered even with both providers on.
        locator.requestLocation(app);
        assertEquals(0, locationManager.getLocationUpdateListeners().size());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locator.requestLocation(app);
        // Coarse permission uses only the network provider. The second network fix (latitude 2)
        // leaves the first (latitude 1) in place.
        assertEquals(0, locationManager.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
        fix(LocationManager.NETWORK_PROVIDER, 1);
        fix(LocationManager.NETWORK_PROVIDER, 2);
        assertEquals("COARSE", locator.getLastLocation(app).getType());
        assertEquals(1, locator.getLastLocation(app).getLocation().getLatitude(), 0);

        // After reset, fine permission lets a GPS fix be stored with the FINAL type.
        locator.reset();
        assertNull(locator.getLastLocation(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locator.requestLocation(app);
        fix(LocationManager.GPS_PROVIDER, 3);
        assertEquals("FINAL", locator.getLastLocation(app).getType());
    }

    @Test
    public void updatesStopAfterTenSeconds() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locator.requestLocation(app);
        // Ten seconds pass with no fix, so the GPS fix that follows is not cached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        fix(LocationManager.GPS_PROVIDER, 3);
        assertNull(locator.getLastLocation(app));
    }
}
