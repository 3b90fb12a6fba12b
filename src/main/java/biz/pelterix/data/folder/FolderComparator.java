/*
 * Sorts folder lists by payload only when both payloads are non-null and of exactly the same
 * class; in every other case the names decide, ignoring case.
 */
package biz.pelterix.data.folder;

import java.util.Comparator;

/**
 * Orders folders by payload: date folders from the oldest to the newest, text payloads by text.
 * Folders whose payloads are missing or cannot be compared are ordered by name.
 */
public class FolderComparator implements Comparator<FolderInfo> {

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public int compare(FolderInfo f1, FolderInfo f2) {
		Object p1 = f1.getPayload();
		Object p2 = f2.getPayload();
		// Exact class equality, not instanceof, guards the raw compareTo, so a Date payload
		// against a String payload falls back to names instead of throwing ClassCastException.
		if (p1 instanceof Comparable && p2 != null && p1.getClass() == p2.getClass()) {
			return ((Comparable) p1).compareTo(p2);
		}
		return f1.getName().compareToIgnoreCase(f2.getName());
	}
}
