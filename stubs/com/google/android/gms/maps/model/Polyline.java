// Stand-in for com.google.android.gms.maps.model.Polyline of the Google Maps Android API (Play services),
// not the real library: written from the calls in this project, since Maven Central does not serve the real one.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a GoogleMap; made by GoogleMap.addPolyline. */
public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final Runnable remover;
    private volatile boolean visible = true;

    /** Stand-in only: GoogleMap.addPolyline makes polylines; remover takes it off that map. */
    public Polyline(PolylineOptions options, Runnable remover) {
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
        this.remover = remover;
    }

    public void remove() {
        remover.run();
    }

    /**
     * Only stores the flag that isVisible reads back; the real Polyline also shows or hides the
     * line on its map.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
