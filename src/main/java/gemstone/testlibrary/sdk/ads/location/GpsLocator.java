/*
 * Obtains a device location fix through the platform LocationManager and keeps the latest one for
 * callers to read. requestLocation chooses fine or coarse mode from the granted location
 * permission and schedules a 10000 ms timeout on the handler. It then registers the listener for
 * GPS and/or network updates on the main looper. Each fix is stored with its mode label in
 * lastResult and updates stop at once; otherwise the timeout message stops them. getLastLocation
 * returns the stored result, reset clears it, and one shared instance comes from getInstance.
 */
package gemstone.testlibrary.sdk.ads.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.g.sdk.m.p.util.DeviceInfoUtil;
import gemstone.testlibrary.sdk.ads.util.LogUtil;

public final class GpsLocator {

    private GpsLocator() {
    }

    /**
     * Pairs a fix with the mode label, FINAL or COARSE, that was in effect when the fix arrived.
     */
    public static class LocationResult {

        private LocationResult(Location location, String locType) {
            this.location = location;
            this.type = locType;
        }

        private Location location;
        private String type;

        public Location getLocation() {
            return location;
        }

        public String getType() {
            return type;
        }
    }


    /**
     * Set only by onLocationChanged and cleared by reset; null until the first fix arrives.
     */
    private LocationResult lastResult = null;
    private long lastTime = 0;
    /**
     * Holds the manager that updates were last registered with, so stopUpdates can remove the
     * listener. It stays null until some provider was enabled at request time.
     */
    private LocationManager locationManager;
    /**
     * Mode label copied into each LocationResult; it is set for each request before updates are
     * registered.
     */
    private String locationType;

    public final void requestLocation(Context context) {
        LogUtil.logError("LoationgHandler", "update gps location");
        LocationLevel level = getPermissionLevel(context);
        // If neither location permission is granted, nothing is scheduled or requested.
        if (level != LocationLevel.LEVEL_OFF) {
            // This is queued before providers are checked, so updates stop after 10000 ms even if
            // no fix arrives. An earlier request's timeout gives way to this one's.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 10000);
            // If neither GPS nor network is enabled, the timeout stays queued but no listener is
            // registered.
            if (hasAnyProvider(context)) {
                switch (level) {
                    // Fine permission registers both providers, so whichever reports first
                    // supplies the fix; coarse permission uses only the network provider.
                    case LEVEL_FINE:
                        locationType = "FINAL";
                        requestGpsLocation(context);
                        requestNetworkLocation(context);
                        break;
                    case LEVEL_COARSE:
                        locationType = "COARSE";
                        requestNetworkLocation(context);
                        break;
                }
            }
        }
    }

    public final synchronized void reset() {
        lastResult = null;
        stopUpdates();
    }

    /**
     * The context argument is not read; this returns only the cached result, which may be null.
     */
    public final synchronized LocationResult getLastLocation(Context context) {
        return lastResult;
    }

    private void requestNetworkLocation(Context context) {
        LogUtil.logVerbose("LoationgHandler", "request network location");
        // A minimum time of 1 ms and a minimum distance of 0.1 m let the provider report as often
        // as it can; callbacks run on the main looper.
        if (isProviderEnabled(context, LocationManager.NETWORK_PROVIDER)) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0.1f, locationListener, context.getMainLooper());
        }
    }

    private void requestGpsLocation(Context context) {
        LogUtil.logVerbose("LoationgHandler", "request gps location");
        if (isProviderEnabled(context, LocationManager.GPS_PROVIDER)) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0.1f, locationListener, context.getMainLooper());
        }

    }

    /**
     * Removes the listener from every provider it was registered with; does nothing before any
     * registration.
     */
    private void stopUpdates() {
        if (locationManager != null) {
            LogUtil.logVerbose("LoationgHandler", "remove loc listener");
            locationManager.removeUpdates(locationListener);
        }
    }

    public static GpsLocator getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The holder class defers creating the instance until getInstance first runs, and class
     * initialization creates it only once.
     */
    private static class SingletonHolder {
        private static GpsLocator instance = new GpsLocator();
    }

    private final boolean hasAnyProvider(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER) || isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    /**
     * A missing LocationManager or a SecurityException from it counts as disabled.
     */
    private final boolean isProviderEnabled(Context context, String provider) {
        boolean enable = false;
        final LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    enable = true;
                }
            } catch (SecurityException e) {
            }
        }
        return enable;
    }

    private enum LocationLevel {
        LEVEL_OFF,
        LEVEL_FINE,
        LEVEL_COARSE
    }

    /**
     * Fine permission takes precedence over coarse; with neither, the level is OFF.
     */
    private LocationLevel getPermissionLevel(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ?
                LocationLevel.LEVEL_FINE : (hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ?
                LocationLevel.LEVEL_COARSE : LocationLevel.LEVEL_OFF);

    }

    private boolean hasPermission(Context context, String permission) {
        try {
            // On API 23 and later the runtime grant is checked; earlier versions only check
            // whether the manifest requests the permission. A null requestedPermissions array or
            // any failed lookup is caught and yields false.
            if (DeviceInfoUtil.getSdkVersion() >= Build.VERSION_CODES.M) {
                return context
                        .checkSelfPermission(permission) ==
                        PackageManager.PERMISSION_GRANTED;
            } else {
                PackageInfo pi = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] ps = pi.requestedPermissions;
                for (int i = 0; i < ps.length; i++) {
                    String requested = ps[i];
                    if (permission.equals(requested)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A message with what equal to 1 is the location timeout posted by requestLocation.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    LogUtil.logError("LoationgHandler", "cancel update location");
                    stopUpdates();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

        @Override
        public void onLocationChanged(Location location) {
            // Each fix replaces the previous result and stops all updates right away.
            if (location != null) {
                lastResult = new LocationResult(location, locationType);
                lastTime = System.currentTimeMillis();
                stopUpdates();
            }
        }
    };
}
