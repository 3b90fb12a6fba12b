// Stand-in for com.google.android.gms.maps.UiSettings of the Google Maps Android API (Play services),
// not the real library: written from the calls in this project, since Maven Central does not serve the real one.
package com.google.android.gms.maps;

/** Takes the switches the app sets; the plain map view has no controls to show or hide. */
public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
