package biz.pelterix.android.commons.cache.filter;

import biz.pelterix.android.commons.cache.RecordCursor;
import eu.brisario.files.FileException;

import java.util.Date;
import java.util.TimeZone;

/**
 * A filter that matches all nodes with a time within a given duration up to and including a given end time.
 */
public class ClosedTimeRangeFilter implements CursorFilter {
	
	private final long end;
	
	private final long start;
	
	private final TimeZone zone;
	
	/**
	 * Constructs a range filter.
	 * @param duration the duration
	 * @param end the last UTC time which will match the filter
	 * @param zone time zone of the filter
	 */
	public ClosedTimeRangeFilter(final long duration, final long end, final TimeZone zone) {
		// Both bounds are inclusive; duration 1000 and end 5000 match times 4000 to 5000.
		this.end = end;
		start = end - duration;
		this.zone = zone;
	}

	@Override
	public boolean matches(final RecordCursor cursor) {
		// Records with no date, or whose date cannot be read, do not match.
		try {
			final Date date = cursor.getDate(zone);
			return date != null && date.getTime() >= start && date.getTime() <= end;
		} catch (final FileException e) {
			return false;
		}
	}
}
