/* Stand-in for Google Play services (a device service; its AAR can't go on a Maven class path): answers as a device with Play services. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
