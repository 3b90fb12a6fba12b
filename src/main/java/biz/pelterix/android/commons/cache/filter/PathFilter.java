/*
 * Accepts records whose data path has no further separator after its first prefix.length()
 * characters, which are skipped, not compared.
 */
package biz.pelterix.android.commons.cache.filter;

import biz.pelterix.android.commons.cache.RecordCursor;

public class PathFilter implements CursorFilter {
	
	private final String prefix;

	public PathFilter(final String prefix) {
		this.prefix = prefix;
	}

	@Override
	public boolean matches(final RecordCursor cursor) {
		final byte[] bytes = cursor.getData();
		if (bytes == null) {
			return false;
		}
		final String path = new String(bytes);
		final String suffix = path.substring(prefix.length());
		// Paths starting with "content" carry the URL-encoded slash %2F instead of '/'.
		if (path.startsWith("content")) {
			return !suffix.contains("%2F");
		}
		else {
			return suffix.indexOf('/') == -1;
		}
 	}

}
