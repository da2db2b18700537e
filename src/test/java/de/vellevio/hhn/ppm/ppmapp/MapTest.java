/*
 * Tests MapActivity as reached from the menu. openMap optionally grants location first, then turns
 * the started intent into a real activity, and choose drives the building dialog. googleMap reads
 * the map from getMapAsync and expects the callback to run at once. The tests check markers, the
 * camera target and the map type. Without permission the map asks for it, still places buildings,
 * and listens for locations after the grant until it is destroyed.
 */
package de.vellevio.hhn.ppm.ppmapp;

import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.startApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.vellevio.hhn.ppm.ppmapp.ppm.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PermissionCheckingShadowLocationManager.class)
public class MapTest {

    /**
     * main and mapScreen are set by openMap, so a test can later drive the map's lifecycle through
     * mapScreen.
     */
    private MainActivity main;
    private ActivityController<MapActivity> mapScreen;

    private MapActivity openMap(boolean locationAllowed) {
        main = startApp();
        // The grant has to come before the map opens, or the map asks for the permission.
        if (locationAllowed) allowLocation();
        shadowOf(main).clickMenuItem(R.id.nav_map);
        // clickMenuItem only records the intent. Building it with a controller runs the activity
        // through setup.
        mapScreen = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return mapScreen.get();
    }

    private void allowLocation() {
        shadowOf(main.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Chooses the building_list entry in the dialog and answers OK. */
    private static void choose(int entry, boolean satellite) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerBuilding)).setSelection(entry);
        ((CheckBox) dialog.findViewById(R.id.checkSatellite)).setChecked(satellite);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap googleMap(MapActivity activity) {
        // The one-element array lets the lambda store the map. If the callback has not run yet,
        // the method returns null.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        return map[0];
    }

    @Test
    public void placesTheChosenBuildingAndMovesTheCameraToIt() {
        MapActivity activity = openMap(true);
        // Entry 2 places one marker and centres the camera on it at zoom 15. With satellite
        // unchecked, the map stays NORMAL.
        choose(2, false);
        GoogleMap map = googleMap(activity);
        assertEquals(1, map.markers.size());
        assertEquals("C-Bau", map.markers.get(0).getTitle());
        assertAt(map.getCameraPosition().target, 49.122613, 9.210005);
        assertEquals(15, map.getCameraPosition().zoom, 0);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void placesAllBuildingsInSatelliteView() {
        MapActivity activity = openMap(true);
        // Entry 11 places all eleven buildings, with A-Bau last. Ticking satellite gives the
        // HYBRID type.
        choose(11, true);
        GoogleMap map = googleMap(activity);
        assertEquals(11, map.markers.size());
        Marker last = map.markers.get(10);
        assertEquals("A-Bau", last.getTitle());
        assertAt(map.getCameraPosition().target, 49.122017, 9.210926);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    @Test
    public void withoutLocationPermissionTheMapAsksForItAndFollowsTheUserUntilClosed() {
        MapActivity activity = openMap(false);
        // the permission dialog, not the app settings
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Choosing a building works even without the permission.
        choose(0, false);
        assertEquals("A-Bau", googleMap(activity).markers.get(0).getTitle());

        allowLocation();
        // This calls the callback as the system would after the user agrees. The permission is
        // granted first, so the activity's own check passes, and it then registers itself for
        // location updates.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        assertTrue(locations.getLocationUpdateListeners().contains(activity));
        // Running through destroy must remove the activity from the location listeners.
        mapScreen.pause().stop().destroy();
        assertEquals(List.of(), locations.getLocationUpdateListeners());
    }

    private static void assertAt(LatLng position, double latitude, double longitude) {
        // A tolerance of 1e-9 degrees requires the exact coordinates, not nearby ones.
        assertEquals(latitude, position.latitude, 1e-9);
        assertEquals(longitude, position.longitude, 1e-9);
    }
}
