package biz.pelterix.storage.cursor;

import android.database.Cursor;

import eu.brisario.commons.geo.GeoPoint;

/**
 * A cursor over stored objects (implemented by RecordCursor).
 */
public interface ObjectCursor extends Cursor {

	/**
	 * The position of the current row, or null when it has none.
	 */
	GeoPoint getGeoPoint();
}
