// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps Android API (Play services),
// not the real library: written from the calls in this project, since Maven Central does not serve the real one.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker icon; made by BitmapDescriptorFactory. */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only: the bitmap the snapshot draws. */
    public Bitmap getBitmapForStandIn() {
        return bitmap;
    }
}
