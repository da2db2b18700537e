package de.vellevio.hhn.ppm.ppmapp;

import static de.vellevio.hhn.ppm.ppmapp.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PermissionCheckingShadowLocationManager.class)
public class MapTest {

    private MainActivity main;

    private MapActivity openMap(boolean locationAllowed) {
        main = startApp();
        if (locationAllowed) {
            shadowOf(main.getApplication()).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        shadowOf(main).clickMenuItem(R.id.nav_map);
        return Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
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
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        return map[0];
    }

    @Test
    public void placesTheChosenBuildingAndMovesTheCameraToIt() {
        MapActivity activity = openMap(true);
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
        choose(11, true);
        GoogleMap map = googleMap(activity);
        assertEquals(11, map.markers.size());
        Marker last = map.markers.get(10);
        assertEquals("A-Bau", last.getTitle());
        assertAt(map.getCameraPosition().target, 49.122017, 9.210926);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    @Test
    public void withoutLocationPermissionItOpensTheAppSettings() {
        MapActivity activity = openMap(false);
        assertEquals(activity.getString(R.string.ERR_SECURITY_LOCATION), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:de.vellevio.hhn.ppm.ppmapp", settings.getDataString());
    }

    private static void assertAt(LatLng position, double latitude, double longitude) {
        assertEquals(latitude, position.latitude, 1e-9);
        assertEquals(longitude, position.longitude, 1e-9);
    }
}
