/*
 * Lets the user choose a destination folder for a set of objects, using the shared folder picker
 * bound to EagleEyeService. onCreate themes the window as a translucent overlay and titles the bar
 * with the count of objects from the "objects" extra. Requests to create or rename a folder open a
 * non-cancelable FileOperationDialog, and progress reports refresh the list so new or renamed
 * folders appear.
 */
package eu.brisario.eagleeye;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import biz.pelterix.android.commons.objects.fileops.RenameCallback;
import eu.brisario.android.commons.files.FileOpListener;
import eu.brisario.android.commons.util.WindowTranslucency;
import eu.brisario.theme.ThemeHelper;

import java.util.HashSet;

public class FolderPickerActivity extends biz.pelterix.android.commons.folder.FolderPickerActivity<EagleEyeService> 
	implements RenameCallback, FileOpListener {

	public FolderPickerActivity() {
		super(EagleEyeService.class, FolderNavigator.instance);
	}

	@Override
	public void onCreate(final Bundle bundle) {
		ThemeHelper.applyStoredTheme(this);
		// Translucency and the overlay feature must be requested before super.onCreate sets the
		// content, or Android rejects the window feature request.
		WindowTranslucency.applyTranslucency(this, true, true);
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(bundle);
        final ActionBar actionBar = getActionBar();
    	// One theme drawable is shared by the main, stacked and split bars so they look like one
    	// surface.
    	final Drawable background = ThemeHelper.getThemeBackground(this);
    	actionBar.setBackgroundDrawable(background);
    	actionBar.setStackedBackgroundDrawable(background);
    	actionBar.setSplitBackgroundDrawable(background);
    	actionBar.setDisplayHomeAsUpEnabled(true);
        // The caller must pass a HashSet under "objects"; only its size is used here, as the
        // subtitle count.
        final HashSet<?> objects = (HashSet<?>) this.getIntent().getExtras().getSerializable("objects");
    	actionBar.setTitle(R.string.title_select_destination_folder);
    	actionBar.setSubtitle(Integer.toString(objects.size()) + " " + this.getResources().getString(R.string.part_objects));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {	    
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onNewFolderNamed(final Uri folder, final String chosenName) {
		final DialogFragment dialog = FileOperationDialog.newNewFolderInstance(folder, chosenName);
        // Not cancelable, so the dialog stays up until the operation it starts has been handled.
        dialog.setCancelable(false);
        dialog.show(this.getFragmentManager(), "Create Folder Dialog");
	}

	@Override
	public void onCompleted(final int jobID, final Uri result) {
	}
	
	@Override
	public void onStarted(final int jobID) {}
	
	@Override
	public void onFailed(final int jobID) {}
	
	@Override
	public void onProgress(final int jobID) {
		// Each progress report reloads the list so a new or renamed folder shows up; passing false
		// is part of the base call.
		this.refreshList(false);
	}

	@Override
	public void onRename(final Uri folder, final String currentName) {
		final DialogFragment dialog = FileOperationDialog.newRenameInstance(6, folder, currentName);
        dialog.setCancelable(false);
        dialog.show(this.getFragmentManager(), "Folder Rename Dialog");
	}
	
}
