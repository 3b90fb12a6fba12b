/*
 * Not Comparable, so FolderComparator orders nearby folders, whose payload this is, by name.
 */
package eu.brisario.commons.geo;

import java.io.Serializable;

/**
 * A circle on the earth: its center and its radius in metres.
 */
public class GeoCircle implements Serializable {

	private static final long serialVersionUID = 1L;

	public final GeoPoint center;

	public final float radius;

	public GeoCircle(GeoPoint center, float radius) {
		this.center = center;
		this.radius = radius;
	}
}
