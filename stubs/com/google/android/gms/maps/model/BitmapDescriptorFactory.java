// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of the Google Maps Android API (Play services),
// not the real library: written from the calls in this project, since Maven Central does not serve the real one.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // Works with no Maps initialization, unlike the real factory, which throws until Maps is
        // initialized.
        return new BitmapDescriptor(image);
    }
}
