package biz.pelterix.android.commons.cache.filter;

import biz.pelterix.android.commons.cache.RecordCursor;
import eu.brisario.files.FileException;

import java.util.Date;
import java.util.TimeZone;

/**
 * A filter that matches all nodes with a time between the given bounds.
 */
public class HalfOpenTimeRangeFilter implements CursorFilter {
	
	private final long end;
	
	private final long start;
	
	private final TimeZone zone;
	
	/**
	 * Constructs a range filter.
	 * @param start the first UTC time which will match the filter
	 * @param end the earliest UTC time which will not match the filter
	 * @param zone time zone of the filter
	 */
	public HalfOpenTimeRangeFilter(final long start, final long end, final TimeZone zone) {
		this.start = start;
		this.end = end;
		this.zone = zone;
	}

	@Override
	public boolean matches(final RecordCursor cursor) {
		Date date;
		// Records whose date cannot be read do not match.
		try {
			date = cursor.getDate(zone);
		} catch (final FileException e) {
			return false;
		}
		// Start is inclusive and end exclusive; start 1000 and end 2000 match 1000 to 1999, so
		// ranges sharing a bound never overlap.
		return date != null && date.getTime() >= start && date.getTime() < end;
	}
}
