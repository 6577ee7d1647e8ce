/*
 * Keeps one process-wide tracker, created lazily through InstanceHolder, that collects a single
 * location fix on request and reads GSM cell data. startLocating chooses a level from the granted
 * location permissions, arms a 10-second timeout message and registers one listener with the GPS
 * and/or network provider on the main looper. The first non-null location becomes lastFix and
 * unregisters the listener; the timeout unregisters it as well if no fix arrives. getLastFix
 * returns the stored fix, and reset clears it and stops updates. getCellLac and getCellId return
 * an empty string without location permission or when the cell is not GSM.
 */
package com.android.g.sdk.ads.location;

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
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.android.g.sdk.m.p.util.DeviceInfoUtil;
import com.android.g.sdk.m.p.util.Logger;

/**
 * Tracks the device location and cell info.
 */
public final class LocationTracker {
    /**
     * Set only when a provider request is made, so stopUpdates does nothing before the first
     * request.
     */
    private LocationManager locationManager;
    /**
     * Null until the first fix arrives and again after reset.
     */
    private LocationFix lastFix = null;
    /**
     * Wall-clock milliseconds of the most recent fix.
     */
    private long lastFixTime = 0;
    /**
     * "FINAL" or "COARSE", chosen in startLocating and attached to each LocationFix; null before
     * any request starts.
     */
    private String locationType;

    // stops the location updates after a timeout
    private final Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the timeout scheduled by startLocating.
            if (msg.what == 1) {
                Logger.verbose("LoationgHandler", "cancel update location");
                stopUpdates();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * One listener is registered with every provider, so a single removeUpdates call detaches it
     * from all of them.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location bestLocation) {
            if (bestLocation != null) {
                // Each new fix replaces the previous one, and stopping right after means each
                // startLocating call yields at most one fix.
                lastFix = new LocationFix(bestLocation, locationType);
                lastFixTime = System.currentTimeMillis();

                stopUpdates();
            }
        }

        public void onProviderDisabled(String s) {
        }

        public void onProviderEnabled(String s) {
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {
        }
    };

    /**
     * With fine permission both GPS and network are requested and type is "FINAL"; with coarse
     * only, network alone with "COARSE"; with neither, nothing is requested and no timeout is
     * armed.
     */
    public final void startLocating(Context context) {
        Logger.verbose("LoationgHandler", "update gps location");
        LocationLevel locationLevel = this.getLocationLevel(context);
        if (locationLevel != LocationLevel.LEVEL_OFF) {
            // Removing a pending timeout before scheduling a new one makes a repeated call restart
            // the 10000 ms window instead of stacking messages.
            this.timeoutHandler.removeMessages(1);
            this.timeoutHandler.sendEmptyMessageDelayed(1, 10000L);
            // The timeout stays armed even if neither provider is enabled; it then finds nothing
            // to remove.
            if (this.isLocationEnabled(context)) {
                switch (locationLevel) {
                    case LEVEL_FINE:
                        locationType = "FINAL";
                        requestGpsLocation(context);
                        requestNetworkLocation(context);
                        break;
                    case LEVEL_COARSE:
                        locationType = "COARSE";
                        requestNetworkLocation(context);
                    case LEVEL_OFF:
                        break;
                }
            }
        }

    }

    /**
     * A null or non-GSM cell location fails the instanceof test and leaves the empty string; a LAC
     * of 12 becomes "12".
     */
    public String getCellLac(Context context) {
        LocationLevel locationLevel = this.getLocationLevel(context);
        if (locationLevel == LocationLevel.LEVEL_OFF) {
            return "";
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cellLocation = telephonyManager.getCellLocation();
            String str = "";
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                int lac = gsmCellLocation.getLac();
                str = str + lac;
            }
            return str;
        }
    }

    /**
     * Same rules as getCellLac, but reports the cell id.
     */
    public String getCellId(Context context) {
        LocationLevel locationLevel = this.getLocationLevel(context);
        if (locationLevel == LocationLevel.LEVEL_OFF) {
            return "";
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cellLocation = telephonyManager.getCellLocation();
            String str = "";
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                int cellId = gsmCellLocation.getCid();
                str = str + cellId;
            }
            return str;
        }
    }

    /**
     * Shares this object's lock with getLastFix, so a reader sees either the old fix or null.
     */
    public final synchronized void reset() {
        this.lastFix = null;
        this.stopUpdates();
    }

    /**
     * The context argument is not used; the result is null until a fix arrives.
     */
    public final synchronized LocationFix getLastFix(Context context) {
        return this.lastFix;
    }

    private void requestNetworkLocation(Context context) {
        Logger.debug("LoationgHandler", "request network location");
        if (this.isProviderEnabled(context, LocationManager.NETWORK_PROVIDER)) {
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (this.locationManager != null) {
                // A 1 ms minimum interval and 0.1 m minimum distance ask for the earliest update,
                // delivered on the main thread.
                this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1L, 0.1F, this.locationListener, context.getMainLooper());
            }

        }
    }

    private void requestGpsLocation(Context context) {
        Logger.debug("LoationgHandler", "request gps location");
        if (this.isProviderEnabled(context, LocationManager.GPS_PROVIDER)) {
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (this.locationManager != null) {
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1L, 0.1F, this.locationListener, context.getMainLooper());
            }

        }
    }

    /**
     * Called after a fix, on timeout and from reset.
     */
    private void stopUpdates() {
        if (this.locationManager != null) {
            Logger.debug("LoationgHandler", "remove loc listener");
            this.locationManager.removeUpdates(this.locationListener);
        }

    }

    private LocationTracker() {
    }

    /**
     * The holder's static initializer runs on the first call, creating the single instance then.
     */
    public static LocationTracker getInstance() {
        return InstanceHolder.instance;
    }

    private final boolean isLocationEnabled(Context context) {
        // True when either provider is on; a provider that throws SecurityException counts as off.
        return this.isProviderEnabled(context, LocationManager.GPS_PROVIDER) || this.isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    private final boolean isProviderEnabled(Context context, String provider) {
        boolean enabled = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                enabled = locationManager.isProviderEnabled(provider);
            } catch (SecurityException e) {
            }
        }
        return enabled;
    }

    private LocationLevel getLocationLevel(Context context) {
        // Fine permission wins over coarse, so an app holding both is treated as LEVEL_FINE.
        return this.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ? LocationLevel.LEVEL_FINE : (this.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ? LocationLevel.LEVEL_COARSE : LocationLevel.LEVEL_OFF);
    }

    private boolean hasPermission(Context context, String permission) {
        try {
            // from API level 23 on, the permission is granted at runtime.
            if (DeviceInfoUtil.getSdkVersion() >= Build.VERSION_CODES.M) {
                return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            // below API level 23, the permission has to be requested in
            // the manifest file.
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Below API 23 a permission counts as held as soon as the manifest requests it.
            String[] ps = pi.requestedPermissions;
            for (int i = 0; i < ps.length; i++) {
                String per = ps[i];
                if (permission.equals(per)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure during the check, such as a missing package, results in false.
            e.printStackTrace();
        }
        return false;
    }

    private static class InstanceHolder {
        private static LocationTracker instance = new LocationTracker();
    }

    private static enum LocationLevel {
        LEVEL_OFF,
        LEVEL_FINE,
        LEVEL_COARSE
    }

    /**
     * Pairs a Location with the type string of the request that produced it; the private
     * constructor lets only the tracker create fixes.
     */
    public static class LocationFix {
        private Location location;
        private String locType;

        private LocationFix(Location location, String locType) {
            this.location = location;
            this.locType = locType;
        }

        public Location getLocation() {
            return this.location;
        }

        public String getLocType() {
            return locType;
        }
    }

}
