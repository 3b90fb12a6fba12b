/*
 * Shows the objects of one folder in a grid. The grid is built by the ObjectGridActivity base,
 * which is bound to EagleEyeService and uses FolderPickerActivity for picking target folders. View
 * mode (1 tiles, 2 list, 3 small tiles) changes by pinching or from the menu, and sort mode (0 to
 * 5) changes from the menu. Both are saved in onPause and read back as defaults on the next start.
 * Tapping an object opens MediaGalleryActivity, or returns the object's URI to an
 * ACTION_GET_CONTENT caller. Delete, copy and move open a FileOperationDialog whose callbacks
 * refresh the grid.
 */
package eu.brisario.eagleeye;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Collection;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.objects.MediaListAdapter;
import biz.pelterix.android.commons.objects.ObjectGridActivity;
import biz.pelterix.storage.model.ObjectRef;
import eu.brisario.android.commons.files.FileOpListener;
import eu.brisario.android.commons.util.WindowTranslucency;
import eu.brisario.theme.ThemeHelper;

public class PhotoGridActivity extends ObjectGridActivity<EagleEyeService> implements FileOpListener {

	public PhotoGridActivity() {
        super(EagleEyeService.class, FolderPickerActivity.class);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Theme and translucency are set before super.onCreate so they reach the window and the
		// views the base class creates. The recyclerView is only looked up after that call.
		ThemeHelper.applyStoredTheme(this);
        WindowTranslucency.applyTranslucency(this, true, true);
        super.onCreate(savedInstanceState);

        
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
        	// Product of the scale factors since onScaleBegin. It is reset there and after every
        	// mode change, so each step needs a fresh 15% spread or pinch.
        	private float pinchScale = 1;
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) { }
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				pinchScale = 1;
				return true;
			}
			
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Spreading past 1.15 moves one step larger (small tiles to tiles, tiles to list).
				// Pinching below 0.85 moves one step smaller (list to tiles, tiles to small
				// tiles). List and small tiles are the ends, so further gestures there do nothing.
				// Example: factors 1.05, 1.05 and 1.06 multiply to about 1.169, so tiles become
				// list and the menu is rebuilt to move the check mark.
				pinchScale *= detector.getScaleFactor();
				// view modes: 1 = tiles, 2 = list, 3 = small tiles
				if (pinchScale > 1.15) {
					switch (getViewMode()) {
					case 1:
						applyViewMode(2);
						invalidateOptionsMenu();
						pinchScale = 1;
						break;
					case 3:
						applyViewMode(1);
						invalidateOptionsMenu();
						pinchScale = 1;
						break;
					}
				} else if (pinchScale < 0.85) {
					switch (getViewMode()) {
					case 1:
						applyViewMode(3);
						invalidateOptionsMenu();
						pinchScale = 1;
						break;
					case 2:
						applyViewMode(1);
						invalidateOptionsMenu();
						pinchScale = 1;
						break;
					}
				}
				return true;
			}
		});
        findViewById(R.id.recyclerView).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed, so the RecyclerView still scrolls
				// and takes taps while the detector watches for pinches.
				scaleDetector.onTouchEvent(event);
				return false;
			}
		});
        
        ActionBar ab = getActionBar();
        Drawable themeBackground = ThemeHelper.getThemeBackground(this);
        ab.setBackgroundDrawable(themeBackground);
        ab.setStackedBackgroundDrawable(themeBackground);
        ab.setSplitBackgroundDrawable(themeBackground);
    }

	@Override
	public boolean onOtherActionItemClicked(ActionMode mode, MenuItem item) {
		// The collage item sends the selected URIs to CollageActivity and ends the action mode.
		// Any other item returns false so it is handled elsewhere.
		if (item.getItemId() ==  R.id.menu_collage) {
			Intent intent = new Intent(this, CollageActivity.class);
			intent.putExtra("uris", getSelectedUris());
			startActivity(intent);
			mode.finish();
			return true;
		}
		return false;
	}

	@Override
	protected int getDefaultViewMode() {
		SharedPreferences prefs = getSharedPreferences(PhotoGridActivity.class.getSimpleName(), Activity.MODE_PRIVATE);
		// Falls back to 1 (tiles) when nothing was saved. A "viewMode" extra in the starting
		// intent overrides the saved value.
		int defaultViewMode = prefs.getInt("viewMode", prefs.getInt("viewMode", 1));
		return getIntent().getExtras() != null ? getIntent().getExtras().getInt("viewMode", defaultViewMode) : defaultViewMode;
	}

	@Override
	protected int getDefaultSortMode() {
		SharedPreferences prefs = getSharedPreferences(PhotoGridActivity.class.getSimpleName(), Activity.MODE_PRIVATE);
		return prefs.getInt("sortMode", 0);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Modes go to a preferences file named after this class, so this activity keeps its own
		// view and sort mode. The display options read elsewhere come from the app-wide default
		// preferences.
		SharedPreferences prefs = getSharedPreferences(PhotoGridActivity.class.getSimpleName(), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sortMode", getSortMode());
		editor.putInt("viewMode", getViewMode());
		editor.apply();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the activity started with request code 20484 returns OK, its result is passed
		// unchanged to this activity's caller and this activity closes. The base class still
		// receives the result afterwards.
		if (requestCode == 20484 && resultCode == Activity.RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_photo_grid, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the menu items that match the current modes. A mode outside the listed values
		// leaves none of its group checked.
		switch (getViewMode()) {
		case 1:
			menu.findItem(R.id.menu_tiles).setChecked(true);
        	break;
        case 3:
        	menu.findItem(R.id.menu_small_tiles).setChecked(true);
        	break;
		case 2:
        	menu.findItem(R.id.menu_list).setChecked(true);
        	break;
		}
		switch (getSortMode()) {
		case 0:
			menu.findItem(R.id.menu_sort_by_date_newest_first).setChecked(true);
			break;
		case 1:
			menu.findItem(R.id.menu_sort_by_date_oldest_first).setChecked(true);
			break;
		case 3:
			menu.findItem(R.id.menu_sort_by_distance_longest_first).setChecked(true);
			break;
		case 2:
			menu.findItem(R.id.menu_sort_by_distance_shortest_first).setChecked(true);
			break;
		case 4:
			menu.findItem(R.id.menu_sort_by_name_a_z).setChecked(true);
			break;
		case 5:
			menu.findItem(R.id.menu_sort_by_name_z_a).setChecked(true);
			break;
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean check = AppPreferences.isShowSortingCriterion(settings);
		menu.findItem(R.id.menu_show_sorting_criterion).setChecked(check);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
        } else if (id == R.id.menu_map) {
			// Opens the map for the same folder and closes this grid. For ACTION_GET_CONTENT,
			// FLAG_ACTIVITY_FORWARD_RESULT makes the map reply directly to the original caller.
			Intent intent = new Intent(this, PhotoMapActivity.class);
            intent.putExtra("objectFolder", (Parcelable) getFolder());
            if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
            	intent.setAction(Intent.ACTION_GET_CONTENT);
            	intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
            startActivity(intent);
            finish();
        } else if (id == R.id.menu_tiles) {
			item.setChecked(true);
			applyViewMode(1);
		} else if (id == R.id.menu_small_tiles) {
			item.setChecked(true);
			applyViewMode(3);
		} else if (id == R.id.menu_list) {
			item.setChecked(true);
			applyViewMode(2);
		} else if (id == R.id.menu_sort_by_date_newest_first) {
			item.setChecked(true);
			setSortMode(0);
		} else if (id == R.id.menu_sort_by_date_oldest_first) {
			item.setChecked(true);
			setSortMode(1);
		} else if (id == R.id.menu_sort_by_distance_shortest_first) {
			item.setChecked(true);
			setSortMode(2);
		} else if (id == R.id.menu_sort_by_distance_longest_first) {
			item.setChecked(true);
			setSortMode(3);
		} else if (id == R.id.menu_sort_by_name_a_z) {
			item.setChecked(true);
			setSortMode(4);
		} else if (id == R.id.menu_sort_by_name_z_a) {
			item.setChecked(true);
			setSortMode(5);
		} else if (id == R.id.menu_show_sorting_criterion) {
			// Flips the check mark, stores it app-wide, and redraws every row so details appear or
			// disappear at once.
			boolean checked = !item.isChecked();
			item.setChecked(checked);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			AppPreferences.setShowSortingCriterion(settings, checked);
			RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
			MediaListAdapter adapter = (MediaListAdapter) recyclerView.getAdapter();
			adapter.setShowDetails(checked);
			adapter.notifyDataSetChanged();
		} else {
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	@Override
	public void onObjectClicked(ObjectRef objectReference) {
		// Looks the tapped object up in the folder store. The cursor is closed on every way out of
		// this method, including both early returns.
		RecordCursor cursor = (RecordCursor)(getScanService().getFolderStore().queryByKey(objectReference));
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}

		Short descriptionType = cursor.getDescriptionType();
		if (descriptionType == null) {
			cursor.close();
			return;
		}

		// Only types 5 and 3 react to a tap; any other type just closes the cursor. Both open
		// MediaGalleryActivity on the tapped object with the current folder and sort mode, except
		// type 3 during a GET_CONTENT request.
		switch (descriptionType) {
		case 5:
			Intent mediaIntent = new Intent(this, MediaGalleryActivity.class);
			mediaIntent.putExtra("objectFolder", (Parcelable) getFolder());
			mediaIntent.putExtra("objectReference", objectReference);
			mediaIntent.putExtra("sortMode", getSortMode());
			startActivity(mediaIntent);
			break;
		case 3:
			String action = getIntent().getAction();
			if (Intent.ACTION_GET_CONTENT.equals(action)) {
				Intent result = new Intent();
				// The record's data bytes are read as a URI string and returned as the result,
				// which ends the pick.
				result.setData(Uri.parse(new String(cursor.getData())));
				setResult(Activity.RESULT_OK, result);
				finish();
			} else {
				Intent mediaBalloonIntent = new Intent(this, MediaGalleryActivity.class);
				mediaBalloonIntent.putExtra("objectFolder", (Parcelable) getFolder());
				mediaBalloonIntent.putExtra("objectReference", objectReference);
				mediaBalloonIntent.putExtra("sortMode", getSortMode());
				startActivity(mediaBalloonIntent);
			}
			break;
		}
		cursor.close();
	}

	@Override
	protected boolean useImperialUnits() {
		// These hooks read app-wide preferences on every call, so a changed setting applies the
		// next time the base class asks.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return AppPreferences.isMilesUnit(prefs);
	}
	
	@Override
	protected boolean showDetails() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return AppPreferences.isShowSortingCriterion(prefs);
	}

	@Override
	protected boolean isGeoOnly() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return AppPreferences.isGeoOnly(prefs);
	}

	/* FileOpListener implementation */
	@Override
	public void onCompleted(int operation, Uri uri) {
		// Started, completed and failed operations each re-apply the current view mode, which
		// reloads the grid. Progress is ignored.
		applyViewMode(getViewMode());
	}

	@Override
	public void onStarted(int operation) {
		applyViewMode(getViewMode());
	}

	@Override
	public void onFailed(int operation) {
		applyViewMode(getViewMode());
	}
	
	@Override
	public void onProgress(int operation) {
		
	}

	@Override
	public void deleteObjects(Collection<ObjectRef> objectRefs) {
		// Cancelling is off, so Back or an outside tap cannot dismiss the dialog. The dialog gets
		// 3 here, 1 for copy and 2 for move.
		DialogFragment newFragment = FileOperationDialog.newDeleteInstance(objectRefs, 3);
		newFragment.setCancelable(false);
		newFragment.show(getFragmentManager(), "Delete Objects Dialog");
	}

	@Override
	protected void onObjectsCopied(Collection<ObjectRef> objectReferences, String newFolder) {
		DialogFragment newFragment = FileOperationDialog.newTransferInstance(objectReferences, 1, newFolder);
		newFragment.setCancelable(false);
		newFragment.show(getFragmentManager(), "Copy Files Dialog");
	}

	@Override
	protected void onObjectsMoved(Collection<ObjectRef> objectReferences, String newFolder) {
		DialogFragment newFragment = FileOperationDialog.newTransferInstance(objectReferences, 2, newFolder);
		newFragment.setCancelable(false);
		newFragment.show(getFragmentManager(), "Move Files Dialog");
	}

}
