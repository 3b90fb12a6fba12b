/*
 * Grid of a folder's objects on the ObjectGridActivity base, bound to EagleEyeService with
 * FolderPickerActivity as the folder chooser. Pinch gestures and the options menu switch among
 * view modes 1 (tiles), 2 (list) and 3 (small tiles), and the menu picks one of sort modes 0 to 5.
 * Both modes are written to this class's own preferences file in onPause and used as defaults on
 * the next start. A one-time dialog announces the collage function, which sends selected URIs to
 * CollageActivity. Taps open MediaGalleryActivity or answer an ACTION_GET_CONTENT request, and
 * file operations run through a non-cancelable FileOperationDialog.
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

public class PhotoGridBalloonActivity extends ObjectGridActivity<EagleEyeService> implements FileOpListener {
	
	public PhotoGridBalloonActivity() {
        super(EagleEyeService.class, FolderPickerActivity.class);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate so the theme and translucent bars are in place when the
		// base class builds its views.
		ThemeHelper.applyStoredTheme(this);
        WindowTranslucency.applyTranslucency(this, true, true);
        super.onCreate(savedInstanceState);

        
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
        	// Accumulated zoom of the current gesture. It starts at 1 in onScaleBegin and returns
        	// to 1 after each mode switch, so one long spread can step through two modes.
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
				// Thresholds are 1.15 to enlarge (small tiles to tiles, tiles to list) and 0.85 to
				// shrink (list to tiles, tiles to small tiles). Example: factors 0.95, 0.95 and
				// 0.94 give about 0.848, so tiles become small tiles. invalidateOptionsMenu makes
				// onPrepareOptionsMenu check the matching item.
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
				// The detector only observes. Returning false lets the RecyclerView still handle
				// scrolling and item touches.
				scaleDetector.onTouchEvent(event);
				return false;
			}
		});
        
        // One theme drawable covers the main, stacked and split action bar.
        ActionBar ab = getActionBar();
        Drawable themeBackground = ThemeHelper.getThemeBackground(this);
        ab.setBackgroundDrawable(themeBackground);
        ab.setStackedBackgroundDrawable(themeBackground);
        ab.setSplitBackgroundDrawable(themeBackground);
        
        // Uses this activity's private preferences. The flag is cleared right after showing, so
        // the dialog appears once and never again after that.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences.getBoolean("showNewCollageFunctionDialog", true)) {
            NewCollageFunctionDialog ncfDialog = NewCollageFunctionDialog.newInstance();
    		ncfDialog.show(getFragmentManager(), "New Collage Function Dialog");
    		preferences.edit().putBoolean("showNewCollageFunctionDialog", false).apply();
        }

    }

	@Override
	protected boolean onOtherActionItemClicked(android.view.ActionMode mode, MenuItem item) {
		// Starts CollageActivity with the selected URIs and closes the action mode. Other items
		// return false for other handlers.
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
		SharedPreferences prefs = getSharedPreferences(PhotoGridBalloonActivity.class.getSimpleName(), Activity.MODE_PRIVATE);
		// A missing saved value gives 1 (tiles), and a "viewMode" intent extra takes precedence
		// over what was saved.
		int defaultViewMode = prefs.getInt("viewMode", prefs.getInt("viewMode", 1));
		return getIntent().getExtras() != null ? getIntent().getExtras().getInt("viewMode", defaultViewMode) : defaultViewMode;
	}

	@Override
	protected int getDefaultSortMode() {
		SharedPreferences prefs = getSharedPreferences(PhotoGridBalloonActivity.class.getSimpleName(), Activity.MODE_PRIVATE);
		// Defaults to 0, date newest first, until a mode has been saved.
		return prefs.getInt("sortMode", 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stored after super.onPause in a file named by this class's simple name, apart from the
		// app-wide default preferences used for the display settings.
		SharedPreferences prefs = getSharedPreferences(PhotoGridBalloonActivity.class.getSimpleName(), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sortMode", getSortMode());
		editor.putInt("viewMode", getViewMode());
		editor.apply();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_photo_grid_balloon, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check marks follow the current view and sort mode. Unknown values leave their group
		// unchecked.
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
		// The sorting-criterion toggle reflects the app-wide setting that showDetails also reads.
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
			// The new state is the inverse of the current check mark. It is saved app-wide and
			// pushed to the adapter, and every row is rebound to show or hide details.
			boolean checked = !item.isChecked();
			item.setChecked(checked);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			AppPreferences.setShowSortingCriterion(settings, checked);
			RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
			MediaListAdapter adapter = (MediaListAdapter) recyclerView.getAdapter();
			adapter.setShowDetails(checked);
			adapter.notifyDataSetChanged();
		} else {
			// Items not listed here go to the base class, and its answer becomes the return value.
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	@Override
	public void onObjectClicked(ObjectRef objectReference) {
		// The cursor is closed before each return and at the end, whichever path runs.
		RecordCursor cursor = (RecordCursor)(getScanService().getFolderStore().queryByKey(objectReference));
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}

		// The Short is unboxed by the switch below, so the null case must be handled first.
		Short descriptionType = cursor.getDescriptionType();
		if (descriptionType == null) {
			cursor.close();
			return;
		}

		// Types 5 and 3 open MediaGalleryActivity positioned on the tapped object with the folder
		// and sort mode. Type 3 under ACTION_GET_CONTENT instead returns the object's URI. Other
		// types do nothing.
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
				// Builds the returned URI from the record's data bytes decoded as a string.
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
		// Read on each call, so changes made in settings apply without restarting.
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
		// Each of start, completion and failure re-applies the current view mode to reload the
		// grid. Progress needs no update.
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
		// Not cancelable, so the dialog can't be dismissed by Back or touching outside. 3 is the
		// code passed for deletion; copy passes 1 and move passes 2.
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
