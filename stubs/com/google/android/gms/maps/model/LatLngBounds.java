// Stand-in for com.google.android.gms.maps.model.LatLngBounds of the Google Maps Android API (Play services),
// not the real library: written from the calls in this project, since Maven Central does not serve the real one.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle. If northeast.longitude is less than southwest.longitude the
 * rectangle crosses the 180th meridian.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double west = southwest.longitude;
        double east = northeast.longitude;
        double lon = west <= east ? (west + east) / 2.0 : (west + east + 360.0) / 2.0;
        return new LatLng(lat, lon);
    }

    static boolean containsLongitude(double west, double east, double lon) {
        if (west <= east) {
            return lon >= west && lon <= east;
        }
        return lon >= west || lon <= east;
    }

    /** Eastward distance from a to b in degrees, in [0, 360). */
    static double eastward(double a, double b) {
        return ((b - a) % 360.0 + 360.0) % 360.0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLngBounds)) {
            return false;
        }
        LatLngBounds other = (LatLngBounds) o;
        return southwest.equals(other.southwest) && northeast.equals(other.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lon = point.longitude;
            if (Double.isNaN(west)) {
                west = lon;
                east = lon;
            } else if (!containsLongitude(west, east, lon)) {
                // Extend on the side that makes the rectangle smaller.
                if (eastward(lon, west) < eastward(east, lon)) {
                    west = lon;
                } else {
                    east = lon;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
