/*
 * Builds an immutable fix value: the one-argument constructor leaves accuracy and time null, and
 * the three-argument one boxes them, so a missing value is null rather than zero.
 */
package eu.brisario.commons.geo;

/**
 * A point with the accuracy (metres) and time (ms) of its fix, both optional.
 */
public class GeoPosition {

	private final GeoPoint point;

	private final Float accuracy;

	private final Long time;

	public GeoPosition(GeoPoint point) {
		this.point = point;
		this.accuracy = null;
		this.time = null;
	}

	public GeoPosition(GeoPoint point, float accuracy, long time) {
		this.point = point;
		this.accuracy = accuracy;
		this.time = time;
	}

	public GeoPoint getPoint() {
		return point;
	}

	/**
	 * @return the accuracy in metres, or null if unknown
	 */
	public Float getAccuracy() {
		return accuracy;
	}

	/**
	 * @return the time of the fix in ms since the epoch, or null if unknown
	 */
	public Long getTime() {
		return time;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GeoPosition)) {
			return false;
		}
		GeoPosition other = (GeoPosition) o;
		// Compares all three parts with null awareness, so a position without accuracy never
		// equals one whose accuracy is 0.
		return equal(point, other.point) && equal(accuracy, other.accuracy) && equal(time, other.time);
	}

	/**
	 * Null equals only null; otherwise the first value's equals decides.
	 */
	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Null parts hash as 0, consistent with equal treating two nulls as equal.
		int result = point == null ? 0 : point.hashCode();
		result = 31 * result + (accuracy == null ? 0 : accuracy.hashCode());
		return 31 * result + (time == null ? 0 : time.hashCode());
	}
}
