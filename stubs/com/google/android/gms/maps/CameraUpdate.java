// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps Android API (Play services),
// not the real library: written from the calls in this project, since Maven Central does not serve the real one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move; made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera. */
public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLng latLng;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng latLng, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.latLng = latLng;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current) {
        if (position != null) {
            return position;
        }
        if (latLng != null) {
            return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
        }
        // Fit the bounds into width x height less padding on each side (Web Mercator, 256 px
        // tiles), centred on the bounds' Mercator centre.
        double west = bounds.southwest.longitude;
        double span = ((bounds.northeast.longitude - west) % 360.0 + 360.0) % 360.0;
        double x0 = Projection.worldX(west, Projection.TILE_SIZE);
        // The world here is 256 pixels wide at zoom 0, where the real map makes it about 256 dp.
        // The fitted zoom therefore comes out log2(density) higher than a real map's: one level
        // higher at density 2.
        double spanX = span / 360.0 * Projection.TILE_SIZE;
        double yNorth = Projection.worldY(bounds.northeast.latitude, Projection.TILE_SIZE);
        double ySouth = Projection.worldY(bounds.southwest.latitude, Projection.TILE_SIZE);
        double spanY = ySouth - yNorth;
        double availableX = Math.max(1, width - 2 * padding);
        double availableY = Math.max(1, height - 2 * padding);
        double scale = Double.POSITIVE_INFINITY;
        if (spanX > 0) {
            scale = Math.min(scale, availableX / spanX);
        }
        if (spanY > 0) {
            scale = Math.min(scale, availableY / spanY);
        }
        float zoom = Double.isInfinite(scale) ? GoogleMap.MAX_ZOOM : (float) (Math.log(scale) / Math.log(2));
        LatLng center = new LatLng(Projection.latitude((yNorth + ySouth) / 2.0, Projection.TILE_SIZE),
                Projection.longitude(x0 + spanX / 2.0, Projection.TILE_SIZE));
        return new CameraPosition(center, zoom, 0.0f, 0.0f);
    }
}
