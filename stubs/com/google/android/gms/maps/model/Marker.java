// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps Android API (Play services),
// not the real library: written from the calls in this project, since Maven Central does not serve the real one.
package com.google.android.gms.maps.model;

/** A marker on a GoogleMap; made by GoogleMap.addMarker. */
public final class Marker {

    private final MarkerOptions options;
    private final Runnable remover;
    private LatLng position;

    /** Stand-in only: GoogleMap.addMarker makes markers; remover takes it off that map. */
    public Marker(MarkerOptions options, Runnable remover) {
        this.options = options;
        this.remover = remover;
        // Options with no position are accepted here, and the snapshot skips such a marker. The
        // real GoogleMap.addMarker throws IllegalArgumentException for options without a position.
        this.position = options.getPosition();
    }

    public void remove() {
        remover.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        this.position = latLng;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public boolean isDraggable() {
        return options.isDraggable();
    }

    /** Stand-in only: the options the marker was made from (icon and anchor for the snapshot). */
    public MarkerOptions getOptionsForStandIn() {
        return options;
    }
}
