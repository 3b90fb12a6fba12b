/*
 * Holds one stored row. The id, position and description are fixed, while revision and timestamp
 * can be changed in place.
 */
package biz.pelterix.storage.model;

import eu.brisario.commons.geo.GeoPosition;

/**
 * The stored state of one object: its id, position (or null), description, revision (column
 * lapv) and timestamp (column modified_time).
 */
public class ItemState {

	private final ShortId id;

	private final GeoPosition location;

	private final Description data;

	/**
	 * Unlike the fields above this is mutable; setRevision and setTimestamp change this object, so
	 * every holder of the same instance sees the new values.
	 */
	private int revision;

	private long timestamp;

	public ItemState(ShortId id, GeoPosition location, Description data, int revision, long timestamp) {
		this.id = id;
		this.location = location;
		this.data = data;
		this.revision = revision;
		this.timestamp = timestamp;
	}

	public ShortId getId() {
		return id;
	}

	public GeoPosition getLocation() {
		return location;
	}

	public Description getData() {
		return data;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
