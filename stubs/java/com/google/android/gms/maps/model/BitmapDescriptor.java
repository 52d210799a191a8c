/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps), written for
 * this project: it keeps the drawable resource id.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
