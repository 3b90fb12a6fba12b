package eu.brisario.eagleeye;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.PopupMenu;

import biz.pelterix.data.folder.FolderInfo;

/**
 * Handles the popup_folder choices for one folder. The choices are those of FolderNavigator's
 * folder popup, which this listener hands on to.
 */
public class FolderMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

	private final Activity activity;
	private final FolderInfo folder;

	public FolderMenuItemClickListener(Activity activity, FolderInfo folder) {
		this.activity = activity;
		this.folder = folder;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return FolderNavigator.onFolderMenuItemClick(activity, folder, item);
	}
}
