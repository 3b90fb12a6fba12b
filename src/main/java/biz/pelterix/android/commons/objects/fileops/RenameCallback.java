/*
 * Implemented by the activity hosting RenameFolderDialog; receives the URI and the new, non-empty
 * name.
 */
package biz.pelterix.android.commons.objects.fileops;

import android.net.Uri;

public interface RenameCallback
{
	void onRename( Uri uri, String newName );
}
