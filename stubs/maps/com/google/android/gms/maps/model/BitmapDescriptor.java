/*
 * Stand-in for the Google Maps Android API, which is not served here: it keeps what the app
 * hands it and draws nothing. See README.md.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in only: keeps the drawable's resource id, or the bitmap, that it was made from.
 */
public final class BitmapDescriptor {
    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
