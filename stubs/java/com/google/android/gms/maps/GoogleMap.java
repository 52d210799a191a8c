/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps), written for this project: no
 * map is drawn; it keeps its markers, camera and map type and shows them as text in the
 * SupportMapFragment's TextView.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the map type, camera and markers, and render rewrites the view's whole text after each
 * change, including a marker's showInfoWindow or setPosition through the Runnable each marker
 * gets; before setView nothing shows, but state still builds up.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 0;
    private TextView view;

    GoogleMap() {
    }

    /**
     * The TextView that shows the state; set again when the fragment makes a new view.
     */
    void setView(TextView view) {
        this.view = view;
        render();
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        render();
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                render();
            }
        });
        markers.add(marker);
        render();
        return marker;
    }

    /**
     * Moves the camera at once (no animation).
     */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        render();
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    private void render() {
        if (view == null) {
            return;
        }
        String type = mapType == MAP_TYPE_SATELLITE ? "satellite"
                : mapType == MAP_TYPE_HYBRID ? "hybrid"
                : mapType == MAP_TYPE_NORMAL ? "normal" : String.valueOf(mapType);
        StringBuilder text = new StringBuilder();
        text.append("Map: ").append(type)
                .append("\nCamera: ").append(cameraTarget.latitude).append(", ").append(cameraTarget.longitude)
                .append(" zoom ").append(cameraZoom);
        for (Marker marker : markers) {
            text.append("\nMarker: ").append(marker.getTitle()).append(" at ")
                    .append(marker.getPosition().latitude).append(", ").append(marker.getPosition().longitude);
        }
        view.setText(text);
    }
}
