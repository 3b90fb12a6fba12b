// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps Android API (Play services),
// not the real library: written from the calls in this project, since Maven Central does not serve the real one.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
