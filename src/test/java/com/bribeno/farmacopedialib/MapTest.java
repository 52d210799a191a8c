/*
 * Robolectric tests of the map screen. They build MapActivity with an intent that carries a title,
 * an address, and the latitude and longitude as strings, then fetch the GoogleMap from its
 * SupportMapFragment. The checks cover the single marker, the camera target and zoom, and the map
 * type. Spinner positions 0, 1 and 2 must give normal, satellite and hybrid maps. A second test
 * sets the type before the map exists and checks that both the type and the marker still arrive.
 */
package com.bribeno.farmacopedialib;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Spinner;

import com.bribeno.farmacopedialib.utils.Constants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 13: MapActivity shows the lab's marker at its coordinates, the camera at the default zoom
 * (a zoom stored in the settings: SettingsTest), and the map type picked in its spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test
    public void showsLabMarkerAtDefaultZoomAndSwitchesMapType() {
        // start idles the main looper after setup, so the callbacks the activity posted have run
        // before the map is read.
        MapActivity activity = start();
        GoogleMap map = map(activity);

        assertEquals("Andes Salud Laboratorios", activity.getTitle().toString());
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("Av. Cordillera 1450, Mendoza", marker.getTitle());
        // A delta of 0 requires the coordinate strings to parse to exactly these doubles.
        assertEquals(-32.8895, marker.getPosition().latitude, 0);
        assertEquals(-68.8458, marker.getPosition().longitude, 0);
        assertEquals(-32.8895, map.getCameraTarget().latitude, 0);
        assertEquals(-68.8458, map.getCameraTarget().longitude, 0);
        // The intent carries no zoom, so 14 comes from the activity itself.
        assertEquals(14, map.getCameraZoom(), 0);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        Spinner types = activity.findViewById(R.id.spView);
        // The second argument of setSelection turns off animation; idling the looper lets the
        // spinner's selection listener run before the map type is read.
        types.setSelection(1, false);
        ShadowLooper.idleMainLooper();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        types.setSelection(2, false);
        ShadowLooper.idleMainLooper();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        // Switching back to position 0 checks that normal is restored, not only that it was the
        // starting type.
        types.setSelection(0, false);
        ShadowLooper.idleMainLooper();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void mapTypePickedBeforeTheMapArrivesStillShowsTheMarker() {
        // Only create runs, so the activity exists but has not been started yet.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent()).create();
        // What the spinner's listener runs when the user picks "satellite" while the map loads
        MapActivity activity = controller.get();
        // Sets the type before the later lifecycle steps run, so it must be kept until the map
        // arrives.
        activity.showMapView(GoogleMap.MAP_TYPE_SATELLITE);
        // Finishing the lifecycle delivers the map, which must then show both the chosen type and
        // the marker.
        controller.start().resume().visible();
        GoogleMap map = map(activity);
        assertEquals(1, map.getMarkers().size());
        assertEquals(-32.8895, map.getCameraTarget().latitude, 0);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    /** MapActivity as LabPagerActivity starts it for lab 1. */
    private static MapActivity start() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent()).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Intent intent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        intent.putExtra(Constants.MAP_ACTIVITY_TITLE_PARAM, "Andes Salud Laboratorios");
        intent.putExtra(Constants.MAP_ACTIVITY_ADDRESS_PARAM, "Av. Cordillera 1450, Mendoza");
        // Coordinates go in as strings; the first test shows that they come out as these exact
        // doubles.
        intent.putExtra(Constants.MAP_ACTIVITY_LATITUDE_PARAM, "-32.8895");
        intent.putExtra(Constants.MAP_ACTIVITY_LONGITUDE_PARAM, "-68.8458");
        return intent;
    }

    /** The map the activity's map fragment hands out. */
    private static GoogleMap map(MapActivity activity) {
        // A one-element array, because the lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        // Idling lets the getMapAsync callback run; without it map[0] would still be null.
        ShadowLooper.idleMainLooper();
        return map[0];
    }
}
