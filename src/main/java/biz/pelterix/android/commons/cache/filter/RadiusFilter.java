package biz.pelterix.android.commons.cache.filter;

import biz.pelterix.android.commons.cache.RecordCursor;
import eu.brisario.commons.geo.GeoCircle;
import eu.brisario.commons.geo.GeoPoint;

/**
 * A filter that matches all nodes within a given distance of a given point.
 */
public class RadiusFilter implements CursorFilter {
	
	private final GeoPoint center;
	
	private final float radius;
	
	/**
	 * Constructs the filter.
	 * @param position definition of the range
	 */
	public RadiusFilter(final GeoCircle position) {
		// Center and radius are copied once, so the filter stays fixed for its lifetime.
		center = position.center;
		radius = position.radius;
	}

	@Override
	public boolean matches(final RecordCursor cursor) {
		// The comparison is inclusive, so a record exactly at the radius matches.
		return GeoPoint.distance(center, cursor.getGeoPoint()) <= radius;
	}
}
