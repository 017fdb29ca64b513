/*
 * Stand-in for the Google Maps Android API, which is not served here: it keeps what the app
 * hands it and draws nothing. See README.md.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
