/*
 * Full-screen media gallery screen with an optional map pane, a timed slideshow, a geotagging
 * action mode and file operations (copy, move, delete, edit, share, wallpaper, caption and
 * position saving). Map size, map type, caption visibility and the path-layer flag are read from a
 * private preferences file in onCreate and written back in onPause. The slideshow runs on its own
 * single-thread scheduler, ticks every 100 ms and posts each gallery advance to the UI thread.
 * File operations are started through FileOperationDialog, and their FileOpListener callbacks
 * reload the gallery on the UI thread.
 */
package eu.brisario.eagleeye;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.cluster.ClusterMap;
import biz.pelterix.android.commons.cluster.PolylineOverlay;
import biz.pelterix.android.commons.objects.fileops.DeleteObjectDialog;
import biz.pelterix.android.commons.objects.fileops.ObjectsDeleteListener;
import biz.pelterix.storage.cursor.ObjectCursor;
import biz.pelterix.storage.model.ObjectRef;
import eu.brisario.android.commons.files.FileOpListener;
import eu.brisario.android.commons.gallery.GalleryView;
import eu.brisario.android.commons.image.ImageMetadataActivity;
import eu.brisario.android.commons.location.MapLinks;
import eu.brisario.android.commons.util.DisplayUtils;
import eu.brisario.util.concurrent.NamedThreadFactory;
import eu.brisario.files.FileException;
import eu.brisario.commons.geo.GeoPoint;
import eu.brisario.theme.ThemeHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class MediaGalleryActivity extends biz.pelterix.android.commons.gallery.MediaGalleryActivity<EagleEyeService> implements ObjectsDeleteListener,
		FileOpListener {
	/**
	 * Volatile because the scheduler thread reads it on every tick while the UI thread sets and
	 * clears it.
	 */
	private volatile boolean slideshowRunning = false;
	/**
	 * Milliseconds since the current item was shown. The scheduler thread adds 100 to it on each
	 * tick, and onPositionSelected and startSlideshow reset it to 0 on the UI thread, so it is
	 * atomic.
	 */
	private AtomicInteger slideshowElapsed = new AtomicInteger(0);
	/**
	 * True while the geotagging marker has been added, removed or dragged but not saved. It drives
	 * whether the save item is visible in the action mode.
	 */
	private boolean positionChanged = false;
	private ScheduledFuture<?> slideshowTask;
	private ScheduledExecutorService slideshowExecutor = null;
	private boolean fullscreen = false;
	private boolean actionBarHidden = false;
	/**
	 * Non-null only while the geotagging action mode is open. onDestroyActionMode clears it, and
	 * other callbacks use it to refresh that mode's menu.
	 */
	private ActionMode geoTagActionMode = null;
	/**
	 * Map layers returned by getMapObjects, keyed by name. Only the "Photos" entry is ever stored.
	 */
	private final Map<String, ClusterMap> layerCache = new HashMap<>();

	public MediaGalleryActivity() {
		super(EagleEyeService.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The stored theme is applied first, before super.onCreate builds any views.
		ThemeHelper.applyStoredTheme(this);

		// The fields are assigned before super.onCreate runs, so whatever the inherited setup does
		// already sees the stored values. The defaults are map type 1, map weight 0 (no map),
		// captions shown and path layer on.
		SharedPreferences prefs = getSharedPreferences("PhotoGalleryActivity", Context.MODE_PRIVATE);
		mapType = prefs.getInt("mapType", 1);
		mapWeight = prefs.getFloat("mapSize", 0F);
		showCaptions = prefs.getBoolean("showCaption", true);
		dirty = prefs.getBoolean("showPolylinePhotos", true);
		super.onCreate(savedInstanceState);

		ActionBar bar = getActionBar();
		Drawable bg = ThemeHelper.getThemeBackground(this);
		bar.setBackgroundDrawable(bg);
		bar.setStackedBackgroundDrawable(bg);
		bar.setSplitBackgroundDrawable(bg);

		// A saved state takes precedence over the launching intent. The intent's slideshow extra
		// is honoured only on a fresh start, so a slideshow the user stopped is not restarted
		// after a rotation.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("fullscreen")) {
				setFullscreen(slideshowRunning);
			}
			if (savedInstanceState.getBoolean("slideshow")) {
				startSlideshow();
			}
			if (savedInstanceState.getBoolean("hideActionBar")) {
				actionBarHidden = true;
				bar.hide();
			}
		} else {
			if (getIntent().getBooleanExtra("slideshow", false)) {
				startSlideshow();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putBoolean("fullscreen", fullscreen);
		outState.putBoolean("slideshow", slideshowRunning);
		outState.putBoolean("hideActionBar", actionBarHidden);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPositionSelected(int current, int count) {
		// Any change of item, whether a manual swipe or a slideshow advance, restarts the delay
		// count, so each item is shown for the full delay.
		slideshowElapsed.set(0);
		super.onPositionSelected(current, count);
		// Unsaved marker edits belonged to the previous item, so the flag is cleared and both the
		// options menu and the geotagging menu are rebuilt for the new item.
		positionChanged = false;
		invalidateOptionsMenu();
		if (geoTagActionMode != null) {
			geoTagActionMode.invalidate();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scheduler is shut down whenever the activity is paused, so no ticks arrive while it
		// is not visible.
		if (slideshowExecutor != null) {
			slideshowTask.cancel(false);
			slideshowExecutor.shutdown();
			slideshowExecutor = null;
		}
		SharedPreferences.Editor editor = getSharedPreferences("PhotoGalleryActivity", Context.MODE_PRIVATE).edit();
		// The map type is stored only when a map exists, otherwise the previous stored value is
		// kept. apply() writes the preferences asynchronously.
		if (googleMap != null) {
			editor.putInt("mapType", googleMap.getMapType());
		}
		editor.putFloat("mapSize", mapWeight).putBoolean("showCaption", showCaptions)
				.putBoolean("showPolylinePhotos", dirty).apply();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_media_gallery, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The path and map-type items are enabled only when the map pane has a non-zero weight.
		menu.findItem(R.id.menu_show_path).setEnabled(mapWeight > 0F);
		menu.findItem(R.id.menu_show_path).setChecked(dirty);
		// The weights are compared exactly against the three values the size items assign. A
		// stored weight other than 0, 0.375 or 0.5 leaves no size item checked.
		if (mapWeight == 0F) {
			menu.findItem(R.id.menu_no_map).setChecked(true);
		} else if (mapWeight == 0.375F) {
			menu.findItem(R.id.menu_small_map).setChecked(true);
		} else if (mapWeight == 0.5F) {
			menu.findItem(R.id.menu_medium_map).setChecked(true);
		}
		menu.findItem(R.id.menu_map_normal).setEnabled(mapWeight > 0F);
		menu.findItem(R.id.menu_map_satellite).setEnabled(mapWeight > 0F);
		menu.findItem(R.id.menu_map_terrain).setEnabled(mapWeight > 0F);
		menu.findItem(R.id.menu_map_hybrid).setEnabled(mapWeight > 0F);
		// Item visibility depends on mediaType: null, 5 and 3 each get their own set. Any other
		// value leaves the items as inflated.
		if (mediaType == null) {
			menu.findItem(R.id.menu_map_mode).setVisible(!slideshowRunning);
			menu.findItem(R.id.menu_photo).setVisible(false);
			menu.findItem(R.id.menu_slideshow_stop).setVisible(slideshowRunning);
			menu.findItem(R.id.menu_slideshow_delay).setVisible(slideshowRunning);
		} else if (mediaType.shortValue() == 5) {
			menu.findItem(R.id.menu_collage).setVisible(false);
			menu.findItem(R.id.menu_view_in_google_maps).setVisible(false);
			menu.findItem(R.id.menu_view_in_street_view).setVisible(false);
			menu.findItem(R.id.menu_start_navigation).setVisible(false);
			menu.findItem(R.id.menu_map_mode).setVisible(!slideshowRunning);
			menu.findItem(R.id.menu_photo).setVisible(!slideshowRunning);
			menu.findItem(R.id.menu_slideshow_stop).setVisible(slideshowRunning);
			menu.findItem(R.id.menu_slideshow_delay).setVisible(slideshowRunning);
			menu.findItem(R.id.menu_show_abstract).setChecked(showCaptions);
		} else if (mediaType.shortValue() == 3) {
			menu.findItem(R.id.menu_collage).setVisible(true);
			menu.findItem(R.id.menu_view_in_google_maps).setVisible(true);
			menu.findItem(R.id.menu_view_in_street_view).setVisible(true);
			menu.findItem(R.id.menu_start_navigation).setVisible(true);
			menu.findItem(R.id.menu_map_mode).setVisible(!slideshowRunning);
			menu.findItem(R.id.menu_photo).setVisible(!slideshowRunning);
			menu.findItem(R.id.menu_slideshow_stop).setVisible(slideshowRunning);
			menu.findItem(R.id.menu_slideshow_delay).setVisible(slideshowRunning);
			menu.findItem(R.id.menu_show_abstract).setChecked(showCaptions);
		}
		// With no selected URI the scheme is null, so share, edit and wallpaper are disabled too.
		Uri uri = getSelectedUri();
		String scheme = uri == null ? null : uri.getScheme();
		// remote storage locations cannot be shared, edited or used as wallpaper
		if (scheme == null || scheme.equals("dbx") || scheme.equals("smb") || scheme.equals("onedrv")
				|| scheme.equals("gdrive") || scheme.equals("ftp")) {
			menu.findItem(R.id.menu_share).setEnabled(false);
			menu.findItem(R.id.menu_edit).setEnabled(false);
			menu.findItem(R.id.menu_set_as_wallpaper).setEnabled(false);
		} else {
			menu.findItem(R.id.menu_share).setEnabled(true);
			menu.findItem(R.id.menu_edit).setEnabled(true);
			menu.findItem(R.id.menu_set_as_wallpaper).setEnabled(true);
		}
		// The map type radio check mirrors the live map rather than a stored value.
		if (googleMap != null) {
			switch (googleMap.getMapType()) {
			case GoogleMap.MAP_TYPE_NORMAL:
				menu.findItem(R.id.menu_map_normal).setChecked(true);
				break;
			case GoogleMap.MAP_TYPE_TERRAIN:
				menu.findItem(R.id.menu_map_terrain).setChecked(true);
				break;
			case GoogleMap.MAP_TYPE_SATELLITE:
				menu.findItem(R.id.menu_map_satellite).setChecked(true);
				break;
			case GoogleMap.MAP_TYPE_HYBRID:
				menu.findItem(R.id.menu_map_hybrid).setChecked(true);
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled branch returns true, and unknown ids go to the superclass.
		boolean result = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.menu_collage) {
			ArrayList<Uri> list = new ArrayList<>();
			list.add(getSelectedUri());
			Intent intent = new Intent(this, CollageActivity.class);
			intent.putExtra("uris", list);
			startActivity(intent);
		} else if (id == R.id.menu_edit) {
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setDataAndType(getSelectedUri(), "image/*");
			// Request codes 3898, 3846 and 3847 are matched in onActivityResult.
			startActivityForResult(intent, 3898);
		} else if (id == R.id.menu_copy) {
			Set<ObjectRef> refs = new HashSet<ObjectRef>(1);
			refs.add(getSelectedObject());
			Intent intent = new Intent(this, FolderPickerActivity.class);
			intent.putExtra("action", "copy");
			// The set is cast to Serializable so it is stored as a single extra. onActivityResult
			// reads the chosen objects back from the picker's result under the same key.
			intent.putExtra("objects", (Serializable) refs);
			startActivityForResult(intent, 3846);
		} else if (id == R.id.menu_move) {
			Set<ObjectRef> refs = new HashSet<ObjectRef>(1);
			refs.add(getSelectedObject());
			Intent intent = new Intent(this, FolderPickerActivity.class);
			intent.putExtra("action", "move");
			intent.putExtra("objects", (Serializable) refs);
			startActivityForResult(intent, 3847);
		} else if (id == R.id.menu_delete) {
			DeleteObjectDialog dialog = DeleteObjectDialog.newInstance(getSelectedObject());
			dialog.show(getFragmentManager(), "Delete Object Dialog");
		} else if (id == R.id.menu_details) {
			Intent intent = new Intent(this, ImageMetadataActivity.class);
			intent.putExtra("uri", getSelectedUri());
			startActivity(intent);
		} else if (id == R.id.menu_geotagging_mode) {
			// Geotagging needs the map visible, so the weight is forced to the medium size first.
			if (mapWeight != 0.5F) {
				mapWeight = 0.5F;
				setMapWeight(mapWeight);
			}
			geoTagActionMode = startActionMode(new ActionMode.Callback() {
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					boolean result = true;
					int id = item.getItemId();
					if (id == R.id.menu_add_position) {
						MediaGalleryActivity.this.addMarkerAtCenter();
						// Adding or removing a marker marks the position unsaved. invalidate()
						// then calls onPrepareActionMode, which shows the save item.
						positionChanged = true;
						mode.invalidate();
					} else if (id == R.id.menu_remove_position) {
						MediaGalleryActivity.this.removeMarker();
						positionChanged = true;
						mode.invalidate();
					} else if (id == R.id.menu_save_position) {
						MediaGalleryActivity.this.saveMarkerPosition();
						positionChanged = false;
						mode.invalidate();
					} else if (id == R.id.menu_show_path) {
						dirty = !dirty;
						item.setChecked(dirty);
						addMapObjects(false, false);
					} else if (id == R.id.menu_map_normal) {
						if (googleMap != null) {
							googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							addMapObjects(false, true);
						}
						item.setChecked(true);
					} else if (id == R.id.menu_map_satellite) {
						if (googleMap != null) {
							googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							addMapObjects(false, true);
						}
						item.setChecked(true);
					} else if (id == R.id.menu_map_hybrid) {
						if (googleMap != null) {
							googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
							addMapObjects(false, true);
						}
						item.setChecked(true);
					} else if (id == R.id.menu_map_terrain) {
						if (googleMap != null) {
							googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
							addMapObjects(false, true);
						}
						item.setChecked(true);
					} else {
						result = false;
					}
					return result;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					MediaGalleryActivity.this.getMenuInflater().inflate(R.menu.activity_media_gallery_geo_tagging, menu);
					// A newly opened mode starts with no unsaved change.
					positionChanged = false;
					updateMenu(menu);
					updateTitle(mode);
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					geoTagActionMode = null;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					updateMenu(menu);
					updateTitle(mode);
					return true;
				}

				private void updateTitle(ActionMode mode) {
					// The selected object is looked up in the folder store to title the mode with
					// its date. The cursor is closed whether or not a row was found, but if no row
					// is found the title is left unchanged.
					RecordCursor cursor = (RecordCursor) MediaGalleryActivity.this.getScanService().getFolderStore()
							.queryByKey(MediaGalleryActivity.this.getSelectedObject());
					if (cursor.moveToFirst()) {
						String title;
						try {
							Date date = cursor.getDate(TimeZone.getDefault());
							if (date != null) {
								// In Joda style strings the first letter is the date style and the
								// second the time style. Landscape gets a medium date ("MM"), and
								// portrait a short date ("SM"), both with a medium time.
								int type = getResources().getConfiguration().orientation;
								if (type == Configuration.ORIENTATION_LANDSCAPE) {
									title = DateTimeFormat.forStyle("MM").print(new DateTime(date));
								} else {
									title = DateTimeFormat.forStyle("SM").print(new DateTime(date));
								}
							} else {
								title = getResources().getString(R.string.message_no_date);
							}
						} catch (FileException exc) {
							title = getResources().getString(R.string.message_no_date);
						}
						mode.setTitle(title);
					}
					cursor.close();
				}

				private void updateMenu(Menu menu) {
					menu.findItem(R.id.menu_show_path).setChecked(dirty);
					if (googleMap != null) {
						switch (googleMap.getMapType()) {
						case GoogleMap.MAP_TYPE_NORMAL:
							menu.findItem(R.id.menu_map_normal).setChecked(true);
							break;
						case GoogleMap.MAP_TYPE_TERRAIN:
							menu.findItem(R.id.menu_map_terrain).setChecked(true);
							break;
						case GoogleMap.MAP_TYPE_SATELLITE:
							menu.findItem(R.id.menu_map_satellite).setChecked(true);
							break;
						case GoogleMap.MAP_TYPE_HYBRID:
							menu.findItem(R.id.menu_map_hybrid).setChecked(true);
							break;
						}
					}
					// Position editing is offered only when mediaType is 3. Add and remove are
					// mutually exclusive depending on hasMarker, and save appears only after an
					// unsaved change.
					if (mediaType != null && mediaType.shortValue() == 3) {
						menu.findItem(R.id.menu_save_position).setVisible(positionChanged);
						if (hasMarker()) {
							menu.findItem(R.id.menu_add_position).setVisible(false);
							menu.findItem(R.id.menu_remove_position).setVisible(true);
						} else {
							menu.findItem(R.id.menu_add_position).setVisible(true);
							menu.findItem(R.id.menu_remove_position).setVisible(false);
						}
					} else {
						menu.findItem(R.id.menu_save_position).setVisible(false);
						menu.findItem(R.id.menu_add_position).setVisible(false);
						menu.findItem(R.id.menu_remove_position).setVisible(false);
					}
				}
			});
		} else if (id == R.id.menu_map_hybrid) {
			if (googleMap != null) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				addMapObjects(false, true);
			}
			item.setChecked(true);
		} else if (id == R.id.menu_map_normal) {
			if (googleMap != null) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				addMapObjects(false, true);
			}
			item.setChecked(true);
		} else if (id == R.id.menu_map_satellite) {
			if (googleMap != null) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				addMapObjects(false, true);
			}
			item.setChecked(true);
		} else if (id == R.id.menu_view_in_google_maps) {
			ObjectRef ref = getSelectedObject();
			// The same lookup pattern serves maps, navigation and street view: read the stored geo
			// point of the selected object and do nothing if it has none. The cursor is closed in
			// every case.
			ObjectCursor cursor = getScanService().getFolderStore().queryByKey(ref);
			if (cursor.moveToFirst()) {
				GeoPoint geo = cursor.getGeoPoint();
				if (geo != null) {
					MapLinks.viewInGoogleMaps(this, geo.getLatitude(), geo.getLongitude());
				}
			}
			cursor.close();
		} else if (id == R.id.menu_start_navigation) {
			ObjectRef ref = getSelectedObject();
			ObjectCursor cursor = getScanService().getFolderStore().queryByKey(ref);
			if (cursor.moveToFirst()) {
				GeoPoint geo = cursor.getGeoPoint();
				if (geo != null) {
					MapLinks.startNavigation(this, geo.getLatitude(), geo.getLongitude());
				}
			}
			cursor.close();
		} else if (id == R.id.menu_view_in_street_view) {
			ObjectRef ref = getSelectedObject();
			ObjectCursor cursor = getScanService().getFolderStore().queryByKey(ref);
			if (cursor.moveToFirst()) {
				GeoPoint geo = cursor.getGeoPoint();
				if (geo != null) {
					MapLinks.viewStreetView(this, geo.getLatitude(), geo.getLongitude());
				}
			}
			cursor.close();
		} else if (id == R.id.menu_share) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, getSelectedUri());
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.title_share)));
		} else if (id == R.id.menu_set_as_wallpaper) {
			WallpaperManager manager = WallpaperManager.getInstance(this);
			try {
				// A missing file and a failed write are both reported as a long toast with the
				// exception's message. The stream is closed in finally whether or not setStream
				// succeeded.
				InputStream is = getContentResolver().openInputStream(getSelectedUri());
				try {
					manager.setStream(is);
				} catch (IOException exc) {
					Toast.makeText(this, exc.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				} finally {
					try {
						is.close();
					} catch (IOException exc) {
					}
				}
			} catch (FileNotFoundException exc) {
				Toast.makeText(this, exc.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.menu_slideshow) {
			startSlideshow();
		} else if (id == R.id.menu_slideshow_stop) {
			stopSlideshow();
		} else if (id == R.id.menu_map_terrain) {
			if (googleMap != null) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				addMapObjects(false, true);
			}
			item.setChecked(true);
		} else if (id == R.id.menu_show_abstract) {
			// The flag is toggled first, and the new value is then applied to both the view and
			// the check mark.
			showCaptions = !showCaptions;
			setCaptionVisible(showCaptions);
			item.setChecked(showCaptions);
		} else if (id == R.id.menu_show_path) {
			dirty = !dirty;
			item.setChecked(dirty);
			addMapObjects(false, false);
		} else if (id == R.id.menu_no_map) {
			// The menu is invalidated after every size change because the enabled state of the map
			// items depends on mapWeight.
			mapWeight = 0F;
			setMapWeight(mapWeight);
			item.setChecked(true);
			invalidateOptionsMenu();
		} else if (id == R.id.menu_small_map) {
			mapWeight = 0.375F;
			setMapWeight(mapWeight);
			item.setChecked(true);
			invalidateOptionsMenu();
		} else if (id == R.id.menu_medium_map) {
			mapWeight = 0.5F;
			setMapWeight(mapWeight);
			item.setChecked(true);
			invalidateOptionsMenu();
		} else if (id == R.id.menu_slideshow_delay) {
			SlideshowDelayDialog dialog = SlideshowDelayDialog.newInstance();
			dialog.show(getFragmentManager(), "Delay Dialog");
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are acted on. Operation code 1 is passed for copy and 2 for
		// move, and the destination comes from the picker's "uri" extra.
		if (resultCode == RESULT_OK) {
			if (requestCode == 3846) {
				DialogFragment newFragment = FileOperationDialog.newTransferInstance(
						(Collection<ObjectRef>) data.getSerializableExtra("objects"), 1,
						data.getStringExtra("uri"));
				newFragment.setCancelable(false);
				newFragment.show(getFragmentManager(), "Copy Files Dialog");
			} else if (requestCode == 3847) {
				DialogFragment newFragment = FileOperationDialog.newTransferInstance(
						(Collection<ObjectRef>) data.getSerializableExtra("objects"), 2,
						data.getStringExtra("uri"));
				newFragment.setCancelable(false);
				newFragment.show(getFragmentManager(), "Move Files Dialog");
			} else if (requestCode == 3898) {
				// After an external edit the items are reloaded so the gallery reflects the
				// changed file.
				loadItems(null);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts the slideshow: it marks it running, drops the up arrow, goes
	 * fullscreen and schedules a 100 ms tick on a single named thread. slideshowElapsed is reset
	 * before the first tick so the first item gets the full delay.
	 */
	private void startSlideshow() {
		slideshowRunning = true;
		getActionBar().setDisplayHomeAsUpEnabled(false);
		setFullscreen(true);
		slideshowExecutor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("PhotoGalleryActivity"));
		// ticks every 100 ms; once the configured delay has elapsed the gallery advances,
		// wrapping around to the first item
		Runnable runner = new Runnable() {

			// Runs on the scheduler thread, so it touches only the volatile flag, the atomic
			// counter and preferences. The delay is read on every tick, so a change made in the
			// delay dialog applies without a restart. For example, a 5 s delay becomes 5000 ms,
			// which is reached after 50 ticks.
			public void run() {
				if (slideshowRunning) {
					int delay = AppPreferences.getSlideshowDelay(PreferenceManager
							.getDefaultSharedPreferences(MediaGalleryActivity.this)) * 1000;
					int elapsed = slideshowElapsed.addAndGet(100);
					// The counter is not reset here. Until it returns to zero in
					// onPositionSelected, every later tick also posts an advance.
					if (elapsed >= delay) {
						runOnUiThread(new Runnable() {
							public void run() {
								// The flag is checked again on the UI thread because the slideshow
								// may have been stopped between the post and this run.
								if (slideshowRunning) {
									GalleryView gallery = (GalleryView) findViewById(R.id.gallery_view);
									// If there is no next item the gallery wraps to index 0. If
									// that fails as well, the slideshow stops.
									if (!gallery.goToIndex(gallery.getCurrentIndex() + 1)) {
										if (!gallery.goToIndex(0)) {
											stopSlideshow();
										}
									}
								}
							}
						});
					}
				}
			}
		};
		slideshowElapsed.set(0);
		// With a fixed delay, each tick starts 100 ms after the previous one finishes, so ticks
		// never overlap.
		slideshowTask = slideshowExecutor.scheduleWithFixedDelay(runner, 100, 100, TimeUnit.MILLISECONDS);
		invalidateOptionsMenu();
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// In geotagging mode a drag only marks the position unsaved and refreshes the mode's menu,
		// and the inherited drag handling is skipped.
		if (geoTagActionMode != null) {
			positionChanged = true;
			geoTagActionMode.invalidate();
		} else {
			super.onMarkerDragEnd(marker);
		}
	}

	private void stopSlideshow() {
		// The flag is cleared first so that a tick already posted to the UI thread does nothing.
		// cancel(false) lets a tick that is already running finish.
		slideshowRunning = false;
		exitFullscreen();
		getActionBar().show();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (slideshowExecutor != null) {
			slideshowTask.cancel(false);
			slideshowExecutor.shutdown();
			slideshowExecutor = null;
		}
		invalidateOptionsMenu();
	}

	@Override
	public void toggleActionBar() {
		// The map's top padding keeps its controls clear of the action bar. 48 dp is converted to
		// pixels and rounded, so a density of 2.0 gives 96.5, which truncates to 96. When the bar
		// is hidden the padding is 0.
		actionBarHidden = !actionBarHidden;
		if (actionBarHidden) {
			getActionBar().hide();
			if (googleMap != null) {
				googleMap.setPadding(0, 0, 0, 0);
			}
		} else {
			getActionBar().show();
			if (googleMap != null) {
				googleMap.setPadding(0, (int) (48 * getResources().getDisplayMetrics().density + 0.5f), 0, 0);
			}
		}
		// While a slideshow runs the window stays fullscreen whatever the action bar state.
		if (slideshowRunning) {
			setFullscreen(true);
		} else if (fullscreen) {
			exitFullscreen();
		} else {
			setFullscreen(false);
		}
	}

	@Override
	protected boolean isGeoOnly() {
		// The default shared preferences are read on every call, so a changed setting takes effect
		// the next time the base class asks.
		return AppPreferences.isGeoOnly(PreferenceManager.getDefaultSharedPreferences(this));
	}

	private void setFullscreen(boolean onOff) {
		fullscreen = true;
		DisplayUtils.setFullscreen(getWindow(), onOff);
		// The caption editor is hidden in fullscreen. exitFullscreen shows it again only when
		// mediaType is 3.
		findViewById(R.id.editCaption).setVisibility(View.INVISIBLE);
	}

	private void exitFullscreen() {
		fullscreen = false;
		DisplayUtils.clearFullscreen(getWindow());
		if (mediaType != null && mediaType.shortValue() == 3) {
			findViewById(R.id.editCaption).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onUriNamed(Uri uri, String label) {
		// Operation code 4 is used for saving a label. This dialog and the other operation dialogs
		// are non-cancelable.
		DialogFragment newFragment = FileOperationDialog.newSaveInstance(4, uri, label);
		newFragment.setCancelable(false);
		newFragment.show(getFragmentManager(), "Save Caption Dialog");
	}

	@Override
	public void deleteObjects(Collection<ObjectRef> refs) {
		// Called with the objects chosen for deletion and started as operation code 3. The result
		// arrives through the FileOpListener callbacks below.
		DialogFragment newFragment = FileOperationDialog.newDeleteInstance(refs, 3);
		newFragment.setCancelable(false);
		newFragment.show(getFragmentManager(), "Delete Objects Dialog");
	}

	@Override
	public void onCompleted(int operation, Uri result) {
		// Posted to the UI thread so loadItems runs there whichever thread reports. The
		// gallery is reloaded when an operation starts, completes or fails.
		runOnUiThread(new Runnable() {
			public void run() {
				loadItems(null);
			}
		});

	}

	@Override
	public void onStarted(int operation) {
		runOnUiThread(new Runnable() {

			public void run() {
				loadItems(null);
			}
		});
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onFailed(int operation) {
		runOnUiThread(new Runnable() {

			public void run() {
				loadItems(null);
			}
		});
	}

	@Override
	protected void saveGeoPosition(Uri uri, GeoPoint geo) {
		// Operation code 5 saves a position. Completion reloads the gallery through onCompleted.
		DialogFragment newFragment = FileOperationDialog.newSaveGeoInstance(5, uri, geo);
		newFragment.setCancelable(false);
		newFragment.show(getFragmentManager(), "Save Geo Position Dialog");
	}

	@Override
	protected void saveCaption(Uri uri, String caption) {
		// Instead of writing the caption directly, a dialog opens so the user can edit it first.
		DialogFragment newFragment = CaptionDialogFragment.newInstance(uri, caption, R.layout.dialog_edit_caption_banner);
		newFragment.show(getFragmentManager(), "Caption Dialog");
	}

	@Override
	protected Collection<ClusterMap> getMapObjects() {
		// The path overlay is built once, only when the path flag is on and a cursor is available,
		// and is then kept even if the flag is turned off. For example, with the flag off at start
		// nothing is created and an empty collection is returned.
		ClusterMap polyline = layerCache.get("Photos");
		if (dirty && polyline == null && cursorHolder != null) {
			polyline = new PolylineOverlay(cursorHolder, getScanService().getFolderStore());
			layerCache.put("Photos", polyline);
		}
		if (polyline != null) {
			// Turning the flag off keeps the cached overlay but sets its clustering to false.
			polyline.setClustering(dirty);
		}
		// Returns the cache's live values view rather than a copy.
		return layerCache.values();
	}
}
