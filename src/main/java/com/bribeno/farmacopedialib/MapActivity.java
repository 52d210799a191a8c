/*
 * Shows one location on a Google Map with a marker and lets the user switch between normal,
 * satellite and hybrid views. The title, address and coordinates arrive as extras; onCreate reads
 * them, hooks up the view spinner and then calls displayInfo. The GoogleMap arrives
 * asynchronously, so createMap and showMapView record in mapReadyAction what should happen next.
 * onMapReady then runs that step: it either draws the marker and moves the camera, or applies the
 * stored mapType. When Play services are unavailable, the spinner is hidden and no map work is
 * done.
 */
package com.bribeno.farmacopedialib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cceriani.appcommonlib.utils.PreferencesManager;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Constants;
import com.bribeno.farmacopedialib.utils.RetainMapFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity extends FragmentActivity
        implements OnMapReadyCallback {
    /**
     * Map-type spinner; its tag holds the last position it reported.
     */
    Spinner spView;
    FrameLayout flMap;
    LinearLayout llMapIcons;
    /**
     * Map fragment with layout id map, looked up on the first createMap call and then kept.
     */
    RetainMapFragment mapFragment;
    /**
     * Null until onMapReady; createMap checks it before any marker or camera work.
     */
    private GoogleMap googleMap;
    /**
     * The single location marker; it is created once and afterwards only moved.
     */
    Marker businessMarker;
    private final String MAP_READY_ACTION_DISPLAY_BUSINESS = "display_business";
    private final String MAP_READY_ACTION_SET_MAP_TYPE = "set_map_type";
    /**
     * Which pending step onMapReady should run; it is set just before each getMapAsync call.
     */
    private String mapReadyAction;
    /**
     * Map type waiting to be applied when the user picked it before the map was ready.
     */
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    FragmentManager fm;

    String title;
    String address;
    String latitude;
    String longitude;


    public final String DEBUG_TAG = getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);
        // The window fills the screen width but wraps its height to the content.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        fm = getSupportFragmentManager();

        // Order matters: the extras must be read before displayInfo uses the title and
        // coordinates, and the views must be found before the spinner listener is attached.
        handleIntent(getIntent());

        getViews();

        setSpinnerEvents();

        displayInfo();
    }

    private void handleIntent(Intent intent) {
        // Special processing of the incoming intent

        title = null;
        address = null;
        latitude = null;
        longitude = null;
        // All four fields are reset first so that absent keys leave null; the coordinates stay
        // strings until displayBusinessInMap parses them.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("com.bribeno.farmacopedialib.MAP_ACTIVITY_TITLE_PARAM")) {
                title = extras.get("com.bribeno.farmacopedialib.MAP_ACTIVITY_TITLE_PARAM").toString();
            }
            if (extras.containsKey("com.bribeno.farmacopedialib.MAP_ACTIVITY_ADDRESS_PARAM")) {
                address = extras.get("com.bribeno.farmacopedialib.MAP_ACTIVITY_ADDRESS_PARAM").toString();
            }
            if (extras.containsKey("com.bribeno.farmacopedialib.MAP_ACTIVITY_LATITUDE_PARAM")) {
                latitude = extras.get("com.bribeno.farmacopedialib.MAP_ACTIVITY_LATITUDE_PARAM").toString();
            }
            if (extras.containsKey("com.bribeno.farmacopedialib.MAP_ACTIVITY_LONGITUDE_PARAM")) {
                longitude = extras.get("com.bribeno.farmacopedialib.MAP_ACTIVITY_LONGITUDE_PARAM").toString();
            }
        }
    }

    private void getViews() {
        spView = findViewById(R.id.spView);
        flMap = findViewById(R.id.flMap);
    }

    private void setSpinnerEvents() {
        spView.setTag(0); // para saber si entra el onItemSelected cuando se instancia el adaptador por primera vez
        if (spView != null) { // Evento del spinner de tipo de mapa
            spView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
                    CLog.v(DEBUG_TAG, "spLetter pos: " + selectedPosition);
                    CLog.v(DEBUG_TAG, "spLetter value: " + spView.getSelectedItem().toString());
                    // Example: the tag starts at 0 and the user picks position 1, so 0 != 1 and
                    // the item text is matched. The tag then becomes 1, so a second report of
                    // position 1 changes nothing.
                    int position = Integer.parseInt(spView.getTag().toString());
                    if (position != selectedPosition) { // evitar entrar cuando no hay cambio
                        // Matching is done on the displayed text against string resources, so an
                        // item matching none of the three leaves the map type unchanged.
                        if (spView.getSelectedItem().toString().equals(getString(R.string.show_normal_map))) {
                            showMapView(GoogleMap.MAP_TYPE_NORMAL);
                        } else if (spView.getSelectedItem().toString().equals(getString(R.string.show_satellite_map))) {
                            showMapView(GoogleMap.MAP_TYPE_SATELLITE);
                        } else if (spView.getSelectedItem().toString().equals(getString(R.string.show_hybrid_map))) {
                            showMapView(GoogleMap.MAP_TYPE_HYBRID);
                        }
                    }
                    // The new position is recorded whether or not the map type changed.
                    spView.setTag(selectedPosition);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    private void displayInfo() {
        setTitle(title);
        // createMap returns true only when the map already exists; otherwise it starts an async
        // request, and onMapReady draws the location later.
        if (createMap()) {
            displayBusinessInMap();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The map fragment is removed explicitly when the activity is destroyed. An
            // IllegalStateException from this commit is swallowed.
            RetainMapFragment retainMapFragment = (RetainMapFragment) fm.findFragmentById(R.id.map);
            if (retainMapFragment != null) {
                fm.beginTransaction().remove(retainMapFragment).commit();
            }
        } catch (IllegalStateException e) {
            // the map fragment can't be removed anymore; nothing else to do
        }
    }

    public void showMapView(int mapType) {
        // You can also use MAP_TYPE_HYBRID, MAP_TYPE_NONE, MAP_TYPE_SATELLITE and MAP_TYPE_TERRAIN
        if (googleMap == null) {
            RetainMapFragment mapFragment = (RetainMapFragment) fm.findFragmentById(R.id.map);
            // A pending display step stays; onMapReady applies the type with it.
            if (!MAP_READY_ACTION_DISPLAY_BUSINESS.equals(mapReadyAction))
                mapReadyAction = MAP_READY_ACTION_SET_MAP_TYPE;
            this.mapType = mapType;
            mapFragment.getMapAsync(this);
        } else {
            googleMap.setMapType(mapType);
        }
    }

    private void createBusinessMarker(double latitude, double longitude, String title) {
        CLog.v(DEBUG_TAG, "createBusinessMarker");
        CLog.v(DEBUG_TAG, "createBusinessMarker title: " + title);
        CLog.v(DEBUG_TAG, "createBusinessMarker latitude: " + String.valueOf(latitude));
        CLog.v(DEBUG_TAG, "createBusinessMarker longitude: " + String.valueOf(longitude));

        // The first call adds the marker and opens its info window; later calls only move it and
        // keep its title.
        if (businessMarker == null) {
            CLog.v(DEBUG_TAG, "createBusinessMarker create");
            businessMarker = createMarker(latitude, longitude, title, R.drawable.ic_map);
            businessMarker.showInfoWindow();
        } else {
            CLog.v(DEBUG_TAG, "createBusinessMarker move");
            businessMarker.setPosition(new LatLng(latitude, longitude));
        }
    }

    private Marker createMarker(Double latitude, Double longitude, String title, int icon) {
        CLog.v(DEBUG_TAG, "business fragment - create marker");

        LatLng latLng;

        // Returns null when the map is not ready yet, in which case createMap has already
        // requested it.
        if (createMap()) {
            latLng = new LatLng(latitude, longitude);
            if (icon != 0) {
                return googleMap.addMarker(new MarkerOptions().position(latLng)
                        .title(title)
                        .icon(BitmapDescriptorFactory.fromResource(icon)));
            } else {
                // icon 0 -> default marker icon
                return googleMap.addMarker(new MarkerOptions().position(latLng)
                        .title(title));
            }
        } else {
            return null;
        }
    }

    /**
     * Returns true only when Play services report SUCCESS and googleMap is already set. Otherwise
     * it either requests the map with the display action, or, on a services error, hides the
     * spinner. Every false result on a working device issues another getMapAsync call.
     */
    private boolean createMap() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean mapReady = false;
        if (result == ConnectionResult.SUCCESS) {
            if (googleMap == null) {
                if (mapFragment == null) {
                    // Both branches request the map with the same action; this one also looks up
                    // the fragment and keeps it.
                    mapFragment = (RetainMapFragment) fm.findFragmentById(R.id.map);
                    mapReadyAction = MAP_READY_ACTION_DISPLAY_BUSINESS;
                    mapFragment.getMapAsync(this);
                } else {
                    mapReadyAction = MAP_READY_ACTION_DISPLAY_BUSINESS;
                    mapFragment.getMapAsync(this);
                }

            } else {
                mapReady = true;
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(result, this, 0);
            CLog.v(DEBUG_TAG, "displayMap no success");
            disableMapButtons();
        }
        return mapReady;
    }

    private void displayBusinessInMap() {
        CLog.v(DEBUG_TAG, "displayBusinessInMap");
        CLog.v(DEBUG_TAG, "displayBusinessInMap this.latitude: " + latitude);
        CLog.v(DEBUG_TAG, "displayBusinessInMap this.longitude: " + longitude);

        // Both coordinates default to 0.0.
        Double latitudeValue = 0.0d;
        Double longitudeValue = 0.0d;
        try {
            latitudeValue = Double.parseDouble(latitude);
            longitudeValue = Double.parseDouble(longitude);
        }
        catch (Exception e) {
            latitudeValue = 0.0d;
            longitudeValue = 0.0d;
        }


        // The marker's title is the address, not the activity title.
        createBusinessMarker(latitudeValue, longitudeValue, address);
        // The zoom comes from a stored preference, with 14 used when no value is stored.
        setMapCamera(latitudeValue, longitudeValue, PreferencesManager.getFloat(MapActivity.this, "com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME", "com.eljaimemobile.eljaime.Constants.PREFERENCES_KEY_GOOGLE_MAPS_DEFAULT_ZOOM", Constants.GOOGLE_MAP_DEFAULT_ZOOM));
    }

    private void setMapCamera(Double latitude, Double longitude, float zoomFloat) {
        LatLng latLng;

        if (createMap()) {
            latLng = new LatLng(latitude, longitude);
            // A zoom of 0 triggers a second read of the same preference, again with a default of
            // 14.
            if (zoomFloat == 0) {
                zoomFloat = PreferencesManager.getFloat(MapActivity.this, "com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME", "com.eljaimemobile.eljaime.Constants.PREFERENCES_KEY_GOOGLE_MAPS_DEFAULT_ZOOM", Constants.GOOGLE_MAP_DEFAULT_ZOOM);
            }
            // Animates the camera, changing position and/or zoom
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomFloat));
        }
    }

    private void disableMapButtons() {
        spView.setVisibility(View.GONE);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is kept so that later createMap calls return true directly.
        this.googleMap = googleMap;
        if (this.googleMap != null) {
            this.googleMap.getUiSettings().setCompassEnabled(true);
            this.googleMap.getUiSettings().setZoomControlsEnabled(true);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            // Each ready callback applies the stored type (normal until the user picks one) before
            // the pending step runs.
            this.googleMap.setMapType(mapType);

            // Every getMapAsync call in this class sets mapReadyAction first, so it is never null
            // here.
            if (mapReadyAction.equals(MAP_READY_ACTION_DISPLAY_BUSINESS)) {
                displayBusinessInMap();
            } else if (mapReadyAction.equals(MAP_READY_ACTION_SET_MAP_TYPE)) {
                googleMap.setMapType(mapType);
            }
        }
    }

}
