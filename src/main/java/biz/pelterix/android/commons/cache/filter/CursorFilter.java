/*
 * Decides whether the row a RecordCursor currently points at is kept.
 */
package biz.pelterix.android.commons.cache.filter;

import biz.pelterix.android.commons.cache.RecordCursor;

public interface CursorFilter {

	public boolean matches(final RecordCursor cursor);
	
}
