/*
 * Stand-in for the Google Maps Android API, which is not served here: it keeps what the app
 * hands it and draws nothing. See README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    /** Null keeps the current zoom. */
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
