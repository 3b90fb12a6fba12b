/*
 * Runs a full-screen media gallery paired with a map; subclasses supply caption and position
 * saving, the geo-only filter, map overlay objects and action bar toggling. onCreate takes the
 * starting item, folder and sort mode from the intent or saved state. Once the bound service is
 * ready, loadItems queries, sorts and locates the start item on a worker thread, then hands the
 * cursor to a shared CursorHolder and a new GalleryCursorAdapter on the UI thread. Selecting a
 * position reads that item's record to update the title, caption, video control and map marker,
 * and dragging the marker offers to save the new point. refreshTime tags each load so stale loads
 * discard their cursor, and mapObjectsAdding allows one overlay pass at a time.
 */
package biz.pelterix.android.commons.gallery;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.cluster.ClusterMap;
import biz.pelterix.android.commons.cache.CursorHolder;
import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.sorting.DateSortKey;
import biz.pelterix.android.commons.sorting.DistanceSortKey;
import biz.pelterix.android.commons.sorting.NameSortKey;
import biz.pelterix.android.commons.sorting.PreviewSortKey;
import biz.pelterix.android.commons.sorting.SortedCursor;
import biz.pelterix.android.commons.objects.ParcelableObjectFolder;
import biz.pelterix.android.commons.objects.fileops.UriNameCallback;
import biz.pelterix.android.commons.service.ServiceBoundActivity;
import biz.pelterix.android.commons.video.VideoPlayerActivity;
import biz.pelterix.api.FolderSelector;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.storage.model.ObjectRef;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.brisario.android.commons.files.FileUtils;
import eu.brisario.android.commons.gallery.GalleryListener;
import eu.brisario.android.commons.gallery.GalleryView;
import eu.brisario.android.commons.metadata.CaptionCallback;
import eu.brisario.android.commons.metadata.ImageMetadata;
import eu.brisario.commons.geo.GeoPoint;
import eu.brisario.files.FileException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MediaGalleryActivity<S> extends ServiceBoundActivity<S> implements UriNameCallback, GoogleMap.OnMarkerDragListener, GalleryListener, CaptionCallback {

	/**
	 * Folder whose objects are listed; for a file opened through ACTION_VIEW it stays null until
	 * loadItems builds it from the file's parent directory.
	 */
	private ParcelableObjectFolder objectFolder;
	/**
	 * Item to open first: an ObjectRef from the intent or saved state, or a File for ACTION_VIEW;
	 * loadItems branches on its runtime type.
	 */
	private Object objectReference;
	private int sortMode;
	/**
	 * Selected adapter index, null until the gallery reports a selection; a reload with a null
	 * reference reopens this index.
	 */
	private Integer position = null;

	protected GoogleMap googleMap = null;
	protected int mapType;
	protected float mapWeight;
	protected GalleryCursorAdapter adapter = null;
	protected boolean dirty = false;
	protected boolean showCaptions = true;
	protected Short mediaType = null;

	protected CursorHolder cursorHolder = null;
	private Marker marker = null;
	private FolderStore folderStore = null;
	private FolderSelector scanService = null;

	/**
	 * Start time of the latest loadItems call; volatile because worker threads compare it with
	 * their own start time, and set to 0 on destroy so no running load matches it.
	 */
	private volatile long refreshTime = 0;
	/**
	 * getAndSet on this flag lets only one addMapObjects pass run at a time.
	 */
	private final AtomicBoolean mapObjectsAdding = new AtomicBoolean(false);

	protected abstract void saveGeoPosition(Uri uri, GeoPoint geoPoint);
	protected abstract void saveCaption(Uri uri, String caption);
	protected abstract boolean isGeoOnly();
	protected abstract Collection<ClusterMap> getMapObjects();

	public MediaGalleryActivity(Class<S> serviceClass) {
		super(serviceClass);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the overlay lets the
		// transparent action bar sit over the gallery.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		this.setContentView(R.layout.activity_media_gallery);

		// Setup the caption field
		final View captionView = findViewById(R.id.editCaption);
		// Alpha 120 out of 255 leaves the caption button's background partly transparent.
		captionView.getBackground().setAlpha(120);
		captionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String caption = ((TextView) findViewById(R.id.abstractCaption)).getText().toString();
				// Passes the text currently shown in the caption field to the subclass, together
				// with the selected item's URI.
				saveCaption(getSelectedUri(), caption);
			}
		});

		// On a restore, only the selected item comes from the saved state. The folder and sort
		// mode are always read again from the launching intent; a file opened from outside is
		// loaded again from the file.
		if (savedInstanceState != null && savedInstanceState.getSerializable("objectReference") instanceof ObjectRef
				&& !Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			objectReference = (ObjectRef) savedInstanceState.getSerializable("objectReference");
			objectFolder = (ParcelableObjectFolder) getIntent().getExtras().getSerializable("objectFolder");
			sortMode = getIntent().getExtras().getInt("sortMode");
		} else {
			if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
				Uri uri = getIntent().getData();
				// An external view intent starts from the File at the URI path with sort mode 0.
				objectReference = new File(uri.getPath());
				objectFolder = null;
				sortMode = 0;
			} else {
				objectReference = getIntent().getExtras().getSerializable("objectReference");
				objectFolder = (ParcelableObjectFolder) getIntent().getExtras().getSerializable("objectFolder");
				sortMode = getIntent().getExtras().getInt("sortMode");
			}
		}
		// mapWeight is 0 unless a subclass set it beforehand, in which case the photo takes all
		// the weighted space.
		setMapWeight(mapWeight);
		((GalleryView) findViewById(R.id.gallery_view)).addListener(this);
		setCaptionVisible(showCaptions);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
		actionBar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the camera to the same preference file initMap reads, so the next gallery opens
		// where the map was left.
		if (googleMap != null) {
			CameraPosition cameraPosition = googleMap.getCameraPosition();
			SharedPreferences preferences = getSharedPreferences("PhotoGalleryActivity", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putFloat("bearing", cameraPosition.bearing);
			editor.putFloat("latitude", (float) cameraPosition.target.latitude);
			editor.putFloat("longitude", (float) cameraPosition.target.longitude);
			editor.putFloat("tilt", cameraPosition.tilt);
			editor.putFloat("zoom", cameraPosition.zoom);
			editor.apply();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the item key is saved; onCreate reads it back and takes the folder and sort mode
		// from the intent again.
		if (position != null) {
			ObjectRef ref = adapter.getItem(position);
			outState.putSerializable("objectReference", ref);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running sees refreshTime changed and closes its cursor.
		refreshTime = 0;
		if (cursorHolder != null) {
			cursorHolder.close();
		}
	}

	@Override
	public void onServiceReady() {
		// Loading waits for the service because the worker thread queries folderStore and
		// scanService.
		scanService = getScanService();
		folderStore = scanService.getFolderStore();
		loadItems(objectReference);
		final View videoView = findViewById(R.id.video);
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = getSelectedUri();
				if (uri != null) {
					// Local file URIs open through FileUtils; any other scheme goes to
					// VideoPlayerActivity with the URI string as an extra.
					if (uri.getScheme().equals("file")) {
						FileUtils.openFile(MediaGalleryActivity.this, new File(uri.getPath()));
					} else {
						Intent intent = new Intent(MediaGalleryActivity.this, VideoPlayerActivity.class);
						intent.putExtra("uri", uri.toString());
						startActivity(intent);
					}
				}
			}
		});
	}

	protected void loadItems(final Object ref) {
		final boolean geoOnly = isGeoOnly();
		// Sort mode and geo filter are read on the calling thread, so the worker uses the values
		// current at the time of the call.
		final int mode = sortMode;
		// A newer call replaces refreshTime, so this run stops and closes its cursor
		final long startedAt = refreshTime = SystemClock.elapsedRealtime();
		new Thread("Refresh") {
			@Override
			public void run() {
				int initialIndex = 0;
				// A File reference is scanned into the store first so its record exists, then the
				// folder is rebuilt from its parent directory's URI; the canonical path is used
				// where it can be resolved, otherwise the raw file.
				if (ref instanceof File) {
					File imageFile;
					try {
						imageFile = ((File) ref).getCanonicalFile();
					} catch (IOException e) {
						imageFile = (File) ref;
					}
					try {
						scanService.scanImageFile(imageFile);
					} catch (IOException e) {
						// Ignore
					}
					final String folderPath = Uri.fromFile(imageFile.getParentFile()).toString();
					// The store keeps a path folder's payload with its closing '/'.
					objectFolder = new ParcelableObjectFolder(1, folderPath + "/", org.apache.commons.io.FilenameUtils.getName(folderPath), 1, 0, null);
				}
				final SortedCursor cursor = new SortedCursor(folderStore.queryObjects(objectFolder, geoOnly));
				// This check repeats after each slow step, so a superseded load releases its
				// cursor without touching the UI.
				if (startedAt != refreshTime) {
					cursor.close();
					return;
				}
				// Modes 0 to 6 choose the sort key, and each pair differs only in the boolean
				// passed to the key; any other value keeps the query's order. Distance modes pass
				// a null location when no service is available.
				switch (mode) {
				case 0:
					cursor.sortBy(new DateSortKey(false, TimeZone.getDefault()));
					break;
				case 1:
					cursor.sortBy(new DateSortKey(true, TimeZone.getDefault()));
					break;
				case 2:
					if (getScanService() != null) {
						cursor.sortBy(new DistanceSortKey(getScanService().getCurrentLocation(), true));
					} else {
						cursor.sortBy(new DistanceSortKey(null, true));
					}
					break;
				case 3:
					if (getScanService() != null) {
						cursor.sortBy(new DistanceSortKey(getScanService().getCurrentLocation(), false));
					} else {
						cursor.sortBy(new DistanceSortKey(null, false));
					}
					break;
				case 4:
					cursor.sortBy(new NameSortKey(true));
					break;
				case 5:
					cursor.sortBy(new NameSortKey(false));
					break;
				case 6:
					cursor.sortBy(new PreviewSortKey(false));
					break;
				default:
					break;
				}
				if (startedAt != refreshTime) {
					cursor.close();
					return;
				}
				// An ObjectRef is matched by item key; a File is matched by comparing its
				// canonical form with each record's data parsed as a URI path. initialIndex stays
				// 0 if nothing matches.
				if (ref instanceof ObjectRef) {
					while (cursor.moveToNext()) {
						if (cursor.getItemKey().equals(ref)) {
							initialIndex = cursor.getPosition();
							break;
						}
					}
				} else if (ref instanceof File) {
					File locationFile;
					try {
						locationFile = ((File) ref).getCanonicalFile();
					} catch (IOException e) {
						locationFile = (File) ref;
					}
					while (cursor.moveToNext()) {
						Uri uri = Uri.parse(new String(cursor.getData()));
						if (locationFile.equals(new File(uri.getPath()))) {
							initialIndex = cursor.getPosition();
							break;
						}
					}
				}
				if (startedAt != refreshTime) {
					cursor.close();
					return;
				}
				final int foundIndex = initialIndex;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again on the UI thread because another load or onDestroy may
						// have changed refreshTime while this runnable was queued.
						if (startedAt != refreshTime) {
							cursor.close();
							return;
						}
						// An empty result closes the activity, since there is nothing to show.
						if (cursor.getCount() == 0) {
							cursor.close();
							finish();
							return;
						}
						// A non-null reference uses the found index; a null one keeps the previous
						// selection. For example, position 7 after a reload that leaves 5 items
						// moves to the last item, index 4.
						int index = 0;
						if (ref != null) {
							index = foundIndex;
						} else if (position != null){
							index = position;
						}
						if (index < cursor.getCount()) {
							cursor.moveToPosition(index);
						} else {
							cursor.moveToLast();
						}
						int position = cursor.getPosition();
						// Later loads give their cursor to the holder created by the first load
						// instead of creating a new holder.
						if (cursorHolder != null) {
							cursorHolder.set(cursor);
						} else {
							cursorHolder = new CursorHolder(cursor);
						}
						adapter = new GalleryCursorAdapter(cursorHolder, folderStore);
						((GalleryView) findViewById(R.id.gallery_view)).setMediaSupplierAt(adapter, position);
						// This does nothing until the map exists; initMap adds the objects again
						// with forced set once the map is ready.
						addMapObjects(true, false);
					}
				});
			}
		}.start();
	}

	/**
	 * Adds a draggable marker at the camera target only when none exists; googleMap must already
	 * be set.
	 */
	protected void addMarkerAtCenter() {
		if (marker == null) {
			CameraPosition cameraPosition = googleMap.getCameraPosition();
			LatLng latLng = cameraPosition.target;
			marker = googleMap.addMarker(new MarkerOptions()
					.position(latLng)
					.draggable(true)
					.title("Position")
					.snippet(latLng.latitude + ", " + latLng.longitude));
		}
	}

	@Override
	public void onIndexChanged(int oldIndex, int newIndex) {
		// onPositionSelected uses only the new index.
		onPositionSelected(oldIndex, newIndex);
	}

	@Override
	public void onTap() {
		toggleActionBar();
	}

	public abstract void toggleActionBar();

	/**
	 * Stores the new index, then reads that item's record to set mediaType, the marker, the title
	 * and the caption state. When the record is missing, the caption, title and subtitle are
	 * cleared and mediaType becomes null.
	 */
	public void onPositionSelected(int section, int position) {
		this.position = position;
		ObjectRef ref = adapter.getItem(position);
		RecordCursor cursor = (RecordCursor) folderStore.queryByKey(ref);
		if (!cursor.moveToFirst()) {
			findViewById(R.id.editCaption).setEnabled(false);
			((TextView) findViewById(R.id.abstractCaption)).setText(null);
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setTitle("");
				actionBar.setSubtitle("");
			}
			mediaType = null;
			cursor.close();
			return;
		}
		mediaType = cursor.getDescriptionType();

		initMap(cursor.getGeoPoint());
		updateActionBarTitle(position, cursor);
		// The caption is cleared and disabled before any async read, so the previous item's
		// caption never stays editable; type 3 starts the read, and type 5 shows the video
		// control.
		findViewById(R.id.editCaption).setEnabled(false);
		((TextView) findViewById(R.id.abstractCaption)).setText(null);
		if (mediaType == 3) {
			ImageMetadata.loadCaptionAsync(this, adapter.getUri(position), this);
		}
		if (mediaType == 5) {
			findViewById(R.id.video).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.video).setVisibility(View.INVISIBLE);
		}
		cursor.close();
	}

	/**
	 * The title is the one-based position, the count and the date; for example, index 0 of 12
	 * gives "1/12: " plus the date. Landscape uses the long date format and portrait the short
	 * one. A missing date or a FileException shows the no-date message.
	 */
	protected void updateActionBarTitle(int position, RecordCursor cursor) {
		String dateString;
		try {
			Date date = cursor.getDate(TimeZone.getDefault());
			if (date != null) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(this);
					DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
					dateString = dateFormat.format(date) + " " + timeFormat.format(date);
				} else {
					DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
					DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
					dateString = dateFormat.format(date) + " " + timeFormat.format(date);
				}
			} else {
				dateString = getResources().getString(R.string.message_no_date);
			}
		} catch (FileException e) {
			dateString = getResources().getString(R.string.message_no_date);
		}

		// Both null means the place name was not yet requested, and both non-empty gives "area,
		// country". A non-empty area shows alone only when country is null, and a non-empty
		// country shows alone only when area is null; every other combination, including any with
		// an empty string, gives an empty subtitle.
		String area = cursor.getPlace();
		String country = cursor.getCountry();
		String placeString;
		if (area == null && country == null) {
			placeString = getResources().getString(R.string.message_location_name_not_yet_requested);
		} else if (area != null && !area.equals("") && country != null && !country.equals("")) {
			placeString = area + ", " + country;
		} else if (area != null || country == null || country.equals("")) {
			if (area != null && !area.equals("") && country == null) {
				placeString = area;
			} else {
				placeString = "";
			}
		} else {
			placeString = country;
		}
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(Integer.toString(position + 1) + "/" + adapter.getCount() + ": " + dateString);
			actionBar.setSubtitle(placeString);
		}
	}

	@Override
	public void onMarkerDrag(Marker draggedMarker) {
		// Ignore
	}

	@Override
	public void onMarkerDragEnd(Marker draggedMarker) {
		// The dialog appears only when the marker ended away from the stored point, or when the
		// record has no point. saveMarkerPosition reads the marker position again when the button
		// is pressed.
		ObjectRef ref = getSelectedObject();
		RecordCursor cursor = (RecordCursor) folderStore.queryByKey(ref);
		if (cursor.moveToFirst()) {
			GeoPoint oldPoint = cursor.getGeoPoint();
			LatLng newPoint = getMarkerPosition();
			if ((oldPoint != null && (oldPoint.getLatitude() != newPoint.latitude || oldPoint.getLongitude() != newPoint.longitude)) ||
				oldPoint == null) {
				AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.title_save_geo_position)
				.setMessage(R.string.message_save_position)
				.setCancelable(false)
				.setPositiveButton(R.string.title_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							saveMarkerPosition();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
				dialog.show();
			}
		}
		cursor.close();
	}

	@Override
	public void onMarkerDragStart(Marker draggedMarker) {
		// Ignore
	}

	@Override
	public void onCaptionRead(final Uri uri, final String caption) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Captions arrive asynchronously, so one is applied only if its URI is still the
				// selected one; a late result for an item already left is dropped.
				if (uri.equals(getSelectedUri())) {
					((TextView) findViewById(R.id.abstractCaption)).setText(caption);
					findViewById(R.id.editCaption).setEnabled(true);
				}
			}
		});
	}

	/**
	 * Splits the layout weight between photo and map, so weight 0.3 gives the photo 0.7 and the
	 * map 0.3, then reapplies the gallery's current index after the size change.
	 */
	protected void setMapWeight(float weight) {
		View photoView = findViewById(R.id.gallery_photo);
		View mapView = findViewById(R.id.gallery_map);
		LinearLayout.LayoutParams photoParams = (LinearLayout.LayoutParams)photoView.getLayoutParams();
		photoParams.weight = 1 - weight;
		photoView.setLayoutParams(photoParams);
		LinearLayout.LayoutParams mapParams = (LinearLayout.LayoutParams)mapView.getLayoutParams();
		mapParams.weight = weight;
		mapView.setLayoutParams(mapParams);
		GalleryView view = (GalleryView) findViewById(R.id.gallery_view);
		view.goToIndex(view.getCurrentIndex());
	}

	protected void setCaptionVisible(boolean visible) {
		View captionView = findViewById(R.id.abstractCaption);
		View editCaptionView = findViewById(R.id.editCaption);
		if (visible) {
			captionView.setVisibility(View.VISIBLE);
			editCaptionView.setVisibility(View.VISIBLE);
		} else {
			captionView.setVisibility(View.INVISIBLE);
			editCaptionView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The map type is read on the UI thread, and each ClusterMap is refreshed on a worker thread
	 * and attached on the UI thread. The latch holds mapObjectsAdding set until every queued
	 * attach has run. Calls made before the map exists, or while a pass is running, are dropped.
	 */
	protected void addMapObjects(final boolean clustering, final boolean forced) {
		if (googleMap != null && !mapObjectsAdding.getAndSet(true)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final int mapType = googleMap.getMapType();
					new Thread("Map Object Adder") {
						@Override
						public void run() {
							Collection<ClusterMap> objects = getMapObjects();
							// With no objects the latch starts at zero and await returns at once.
							final CountDownLatch latch = new CountDownLatch(objects.size());
							for (final ClusterMap clusterMap : objects) {
								clusterMap.refresh(mapType, clustering, forced);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										clusterMap.attach(googleMap);
										latch.countDown();
									}
								});
							}
							try {
								latch.await();
							} catch (InterruptedException e) {
							}
							mapObjectsAdding.set(false);
						}
					}.start();
				}
			});
		}
	}

	protected ObjectRef getSelectedObject() {
		// Null until both an adapter and a selection exist.
		if (adapter != null && position != null) {
			return adapter.getItem(position);
		}
		return null;
	}

	protected boolean hasMarker() {
		return marker != null;
	}

	protected void removeMarker() {
		if (marker != null) {
			marker.remove();
			marker = null;
		}
	}

	protected Uri getSelectedUri() {
		if (adapter != null && position != null) {
			return adapter.getUri(position);
		}
		return null;
	}

	protected void saveMarkerPosition() {
		Uri uri = getSelectedUri();
		LatLng newPoint = getMarkerPosition();
		// Without a marker, saveGeoPosition receives a null GeoPoint.
		if (newPoint == null) {
			saveGeoPosition(uri, null);
		} else {
			GeoPoint geoPoint = new GeoPoint(newPoint.latitude, newPoint.longitude);
			saveGeoPosition(uri, geoPoint);
		}
	}

	private LatLng getMarkerPosition() {
		return marker == null ? null : marker.getPosition();
	}

	/**
	 * The map is requested asynchronously only while googleMap is null; once it is set, calls just
	 * move the marker. On first ready, the camera is restored from the preferences onPause writes.
	 * Defaults are latitude and longitude 0 and a zoom seven levels below the maximum, so a
	 * maximum of 21 gives 14, never below 0.
	 */
	private void initMap(final GeoPoint geoPoint) {
		final MapFragment fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.gallery_map_fragment);
		if (fragment != null) {
			if (googleMap == null) {
				fragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap map) {
						googleMap = map;
						// Top padding of 48dp
						googleMap.setPadding(0, (int)(48 * getResources().getDisplayMetrics().density + 0.5f), 0, 0);
						UiSettings uiSettings = googleMap.getUiSettings();
						uiSettings.setAllGesturesEnabled(true);
						uiSettings.setMyLocationButtonEnabled(false);
						googleMap.setMapType(mapType);
						float zoom = googleMap.getMaxZoomLevel() - 7;
						if (zoom < 0) {
							zoom = 0;
						}
						SharedPreferences preferences = getSharedPreferences("PhotoGalleryActivity", MODE_PRIVATE);
						CameraPosition camera = new CameraPosition(new LatLng(preferences.getFloat("latitude", 0), preferences.getFloat("longitude", 0)),
								preferences.getFloat("zoom", zoom),
								preferences.getFloat("tilt", 0),
								preferences.getFloat("bearing", 0));
						googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
						googleMap.setOnMarkerDragListener(MediaGalleryActivity.this);
						placeMarker(geoPoint);
						addMapObjects(true, true);
						invalidateOptionsMenu();
					}
				});
			} else {
				placeMarker(geoPoint);
			}
		}
	}

	/**
	 * Removing first keeps at most one marker; an item without a point leaves no marker and the
	 * camera unmoved.
	 */
	private void placeMarker(final GeoPoint geoPoint) {
		removeMarker();
		if (geoPoint != null) {
			LatLng latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
			marker = googleMap.addMarker(new MarkerOptions().position(latLng).draggable(true).title("Position").snippet(latLng.latitude + ", " + latLng.longitude));
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
		}
	}
}
