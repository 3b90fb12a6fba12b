/*
 * Receives taps from the folder list: a plain click passes the activity and folder, and a long
 * click also passes the store and the pressed view.
 */
package biz.pelterix.android.commons.folder;

import android.app.Activity;
import android.view.View;

import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.data.store.FolderStore;

public interface FolderActionListener {
    void onFolderClick(Activity activity, FolderInfo folder);
    void onFolderLongClick(Activity activity, FolderStore store, FolderInfo folder, View view);
}
