/*
 * Builds an immutable coordinate value with great-circle distance helpers. The metric and imperial
 * variants both go through distance, so they share its null handling and earth radius.
 */
package eu.brisario.commons.geo;

import java.io.Serializable;

/**
 * A point on the earth: latitude and longitude in degrees (WGS 84). Immutable.
 */
public class GeoPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Mean earth radius in metres.
	 */
	private static final double EARTH_RADIUS = 6371008.8;

	private static final double METRES_PER_MILE = 1609.344;

	private final double latitude;

	private final double longitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Great-circle distance in metres (haversine formula). A null point gives NaN, which compares
	 * false with any distance.
	 */
	public static double distance(GeoPoint p1, GeoPoint p2) {
		if (p1 == null || p2 == null) {
			return Double.NaN;
		}
		double lat1 = Math.toRadians(p1.latitude);
		double lat2 = Math.toRadians(p2.latitude);
		// Half the latitude difference; its squared sine is the first haversine term.
		double sinLat = Math.sin((lat2 - lat1) / 2);
		double sinLon = Math.sin(Math.toRadians(p2.longitude - p1.longitude) / 2);
		double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
		// Math.min caps the root at 1 so rounding cannot push asin outside its domain for nearly
		// opposite points. Example: 0,0 to 0,1 gives about 111195 m.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	/**
	 * Distance in metres, as distance.
	 */
	public static double distanceMetric(GeoPoint p1, GeoPoint p2) {
		return distance(p1, p2);
	}

	/**
	 * Distance in miles.
	 */
	public static double distanceImperial(GeoPoint p1, GeoPoint p2) {
		// Example: the 111195 m between 0,0 and 0,1 is about 69.09 miles.
		return distance(p1, p2) / METRES_PER_MILE;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GeoPoint)) {
			return false;
		}
		GeoPoint other = (GeoPoint) o;
		// Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which matches the
		// doubleToLongBits values hashCode uses.
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
		return (int) (bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		// Same latitude,longitude form that MapLinks builds for its URIs.
		return latitude + "," + longitude;
	}
}
