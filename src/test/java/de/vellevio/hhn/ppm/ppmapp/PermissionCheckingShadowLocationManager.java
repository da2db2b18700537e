/*
 * Stands in for LocationManager in tests, making requestLocationUpdates fail with a
 * SecurityException when the application holds neither fine nor coarse location permission, and
 * otherwise handing the request to ShadowLocationManager.
 */
package de.vellevio.hhn.ppm.ppmapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** LocationManager as on a device, where location updates need a location permission. */
@Implements(LocationManager.class)
public class PermissionCheckingShadowLocationManager extends ShadowLocationManager {

    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
        Context context = RuntimeEnvironment.getApplication();
        // Either permission is enough: the exception is thrown only when both checks fail.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("no location permission");
        }
        // With a permission granted, the request is handled by the normal shadow, just as it would
        // be without this check.
        super.requestLocationUpdates(provider, minTime, minDistance, listener);
    }
}
