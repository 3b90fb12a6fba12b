/*
 * Sorts alphabetically whatever the kind or payload, unlike FolderComparator.
 */
package biz.pelterix.data.folder;

import java.util.Comparator;

/**
 * Orders folders by name, ignoring case.
 */
public class ItemComparator implements Comparator<FolderInfo> {

	@Override
	public int compare(FolderInfo f1, FolderInfo f2) {
		return f1.getName().compareToIgnoreCase(f2.getName());
	}
}
