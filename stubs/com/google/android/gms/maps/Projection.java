// Stand-in for com.google.android.gms.maps.Projection of the Google Maps Android API (Play services),
// not the real library: written from the calls in this project, since Maven Central does not serve the real one.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen points and LatLng, both ways, with Web Mercator at the camera's zoom (the world is
 * 256 * 2^zoom px wide) and the map view's size. The camera target sits at the centre of the
 * view less its padding. Tilt and bearing are not drawn. A snapshot: it does not follow later
 * camera moves.
 */
public final class Projection {

    static final double TILE_SIZE = 256.0;
    static final double MAX_LATITUDE = 85.05112877980659;

    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height, int[] padding) {
        // The world is 256 device pixels wide at zoom 0, where on the real map it is about 256 dp.
        // On a screen whose density is not 1, screen points and the visible region therefore
        // differ from a real map's.
        this.worldSize = TILE_SIZE * Math.pow(2.0, zoom);
        this.targetX = worldX(target.longitude, worldSize);
        this.targetY = worldY(target.latitude, worldSize);
        this.width = width;
        this.height = height;
        this.centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        this.centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }

    static double worldX(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    static double worldY(double latitude, double worldSize) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
    }

    static double longitude(double x, double worldSize) {
        return x / worldSize * 360.0 - 180.0;
    }

    static double latitude(double y, double worldSize) {
        double yc = Math.max(0.0, Math.min(worldSize, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * yc / worldSize))));
    }

    public Point toScreenLocation(LatLng location) {
        // The nearest copy of the world horizontally.
        double dx = worldX(location.longitude, worldSize) - targetX;
        dx = dx - Math.floor(dx / worldSize + 0.5) * worldSize;
        double dy = worldY(location.latitude, worldSize) - targetY;
        return new Point((int) Math.round(centerX + dx), (int) Math.round(centerY + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    private LatLng fromScreen(double x, double y) {
        return new LatLng(latitude(targetY + (y - centerY), worldSize), longitude(targetX + (x - centerX), worldSize));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(width, 0);
        LatLng nearLeft = fromScreen(0, height);
        LatLng nearRight = fromScreen(width, height);
        LatLngBounds bounds;
        if (width >= worldSize) {
            // The whole width of the world is on screen.
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0),
                    new LatLng(farLeft.latitude, Math.nextDown(180.0)));
        } else {
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, nearLeft.longitude),
                    new LatLng(farRight.latitude, farRight.longitude));
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
