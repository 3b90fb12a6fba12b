/*
 * Matches records whose data bytes, read as a string, name a file in one folder's file set. The
 * set is loaded once in the constructor from the first row of the folder query, which is closed
 * there; no row or a NULL set leaves files null, and then nothing matches.
 */
package biz.pelterix.android.commons.cache.filter;

import biz.pelterix.android.commons.preview.ParentFolderStore;
import biz.pelterix.android.commons.cache.FolderCursor;
import biz.pelterix.android.commons.cache.RecordCursor;

import java.util.Set;

public class FolderFilter implements CursorFilter {
	
	private final ParentFolderStore folderStore;
	
	private final String folderPath;
	
	private final Set<String> files;

	public FolderFilter(final ParentFolderStore folderStore, final String folderPath) {
		this.folderStore = folderStore;
		this.folderPath = folderPath;
		final FolderCursor folderCursor = folderStore.queryFolder(folderPath);
		if (folderCursor.moveToFirst()) {
			files = folderCursor.getFiles();
		}
		else {
			files = null;
		}
		folderCursor.close();
	}

	@Override
	public boolean matches(final RecordCursor cursor) {
		final byte[] bytes = cursor.getData();
		// The bytes decode with the platform default charset.
		return bytes != null && files != null && files.contains(new String(bytes));
	}
}
