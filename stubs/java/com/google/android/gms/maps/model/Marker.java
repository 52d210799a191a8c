/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps), written for this project:
 * a marker kept by the GoogleMap stand-in, which it tells about each change.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final String title;
    private boolean infoWindowShown;
    private final Runnable onChange;

    /**
     * Made by GoogleMap.addMarker; onChange lets the map show the change.
     */
    public Marker(MarkerOptions options, Runnable onChange) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.onChange = onChange;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        onChange.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
