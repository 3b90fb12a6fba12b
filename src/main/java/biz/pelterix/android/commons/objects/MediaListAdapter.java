/*
 * Shows the records of a RecordCursor in a RecyclerView as large tiles, list rows or small tiles,
 * with one layout for every row at a time. On each bind the adapter moves the shared cursor to the
 * row's position and reads the key, description, geo point and data from it. A ThumbnailUpdater
 * built on the UI handler is bound to each picture view and registered with the FolderStore for
 * that row's key. The selected-id set, sort mode and detail flag decide the check overlay and
 * which text is shown or bolded. The setters only store values, so the views change on their next
 * bind.
 */
package biz.pelterix.android.commons.objects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.storage.model.ObjectRef;
import biz.pelterix.storage.model.Description;
import biz.pelterix.storage.value.PlainDate;
import biz.pelterix.storage.value.ZonedDate;
import eu.brisario.commons.geo.GeoPoint;
import eu.brisario.exif.ExifUtils;

/**
 * Binds every position with the single layout held in viewType, reading row values from one cursor
 * that each bind repositions.
 */
public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final Context context;
	private final FolderStore folderStore;
	/**
	 * The one type returned for every position; it picks the holder layout in onCreateViewHolder
	 * and the branch in onBindViewHolder.
	 */
	private int viewType;
	/**
	 * Picks the detail text on tiles and the bold field on list rows; codes follow the comment
	 * above onBindViewHolder.
	 */
	private int sortMode;
	/**
	 * Size in pixels, applied only when a holder is created, so a new value reaches only holders
	 * inflated afterwards.
	 */
	private int tileSize;
	/**
	 * Set by setViewType and null for small tiles, which never format dates.
	 */
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	/**
	 * Created only when view type 2 is set, and used for the relative "ago" text on list rows.
	 */
	private org.ocpsoft.prettytime.PrettyTime prettyTimeFormat;
	/**
	 * Reference point for distance text; when null, every distance field is left empty.
	 */
	private final GeoPoint location;
	private final boolean imperialUnits;
	/**
	 * Ties each picture view to the key it currently shows; it is created once in the constructor
	 * with the UI-thread handler.
	 */
	private final ThumbnailUpdater thumbnailUpdater;
	private final OnItemClickListener itemClickListener;
	private final OnItemLongClickListener itemLongClickListener;
	/**
	 * Shared by all binds; each value read after moveToPosition belongs to that row, so reads must
	 * follow the move.
	 */
	private RecordCursor cursor;
	/**
	 * Null means nothing is selected and every check overlay is hidden.
	 */
	private Set<ObjectRef> selectedIds = null;
	/**
	 * Used only to pick a background shade for each new small-tile holder.
	 */
	private final Random random = new Random();
	private boolean showDetails;

	public MediaListAdapter(Context context,
	                        Handler uiThreadHandler,
	                        FolderStore folderStore,
	                        RecordCursor cursor,
	                        int tileSize,
	                        int viewType,
	                        GeoPoint location,
	                        int sortMode,
	                        boolean showDetails,
	                        boolean imperialUnits,
	                        OnItemClickListener itemClickListener,
	                        OnItemLongClickListener itemLongClickListener) {
		// context is assigned before setViewType is called below, because setViewType builds its
		// date formats from it.
		this.context = context;
		this.folderStore = folderStore;
		this.cursor = cursor;
		this.tileSize = tileSize;
		this.location = location;
		this.sortMode = sortMode;
		this.showDetails = showDetails;
		this.imperialUnits = imperialUnits;
		this.itemClickListener = itemClickListener;
		this.itemLongClickListener = itemLongClickListener;
		this.thumbnailUpdater = new ThumbnailUpdater(uiThreadHandler);
		this.setViewType(viewType);
	}

	/**
	 * Takes effect only when rows are bound again.
	 */
	public void setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
	}

	// view types: 1 = tile, 2 = list, 3 = small tile
	public void setViewType(int viewType) {
		this.viewType = viewType;
		switch (viewType) {
			case 1:
				dateFormat = android.text.format.DateFormat.getDateFormat(context);
				timeFormat = android.text.format.DateFormat.getTimeFormat(context);
				break;
			case 2:
				dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
				timeFormat = android.text.format.DateFormat.getTimeFormat(context);
				prettyTimeFormat = new org.ocpsoft.prettytime.PrettyTime();
				break;
			case 3:
				dateFormat = null;
				timeFormat = null;
		}
	}

	public void setTileSize(int tileSize) {
		this.tileSize = tileSize;
	}

	/**
	 * The previous cursor is closed before the new one is stored. A null cursor is allowed and
	 * makes getItemCount return 0.
	 */
	public void setCursor(RecordCursor cursor) {
		if (this.cursor != null) {
			this.cursor.close();
		}
		this.cursor = cursor;
	}

	@Override
	public int getItemCount() {
		return cursor != null ? cursor.getCount() : 0;
	}

	// sort modes: 0/1 = date, 2/3 = distance, 4/5 = name; description type 5 = video
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, final int position) {
		String dataText;
		ObjectRef objectRef;
		RecordCursor record;
		Description typedValue;
		// Branches on the holder's own type, not on the current viewType field, so each holder is
		// filled through the fields of the layout it was created with.
		switch (baseHolder.getItemViewType()) {
			case 1:
				final TileViewHolder tileHolder = (TileViewHolder) baseHolder;
				// The listeners are set again on every bind so that a recycled view reports the
				// position it now shows, not the one it showed before.
				tileHolder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						itemClickListener.onItemClick(v, MediaListAdapter.this, position);
					}
				});
				tileHolder.root.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						return itemLongClickListener.onItemLongClick(v, MediaListAdapter.this, position);
					}
				});
				objectRef = null;
				// If the cursor cannot move to this position, objectRef stays null. The picture is
				// then detached from the updater, and every later step shows blank or hidden
				// content.
				if (cursor.moveToPosition(position)) {
					objectRef = cursor.getItemKey();

					// The view is bound to the new key and its bitmap cleared, so a recycled view
					// does not keep the previous row's image until the updater sets one.
					thumbnailUpdater.bindView(tileHolder.picture, objectRef);
					tileHolder.picture.setImageBitmap(null);
					folderStore.addListener(objectRef, thumbnailUpdater);
					// Membership is tested with the ObjectRef's own equality, against whatever the
					// selected set holds at bind time.
					if (selectedIds != null && selectedIds.contains(objectRef)) {
						tileHolder.checked.setVisibility(View.VISIBLE);
					} else {
						tileHolder.checked.setVisibility(View.INVISIBLE);
					}
				} else {
					thumbnailUpdater.unbindView(tileHolder.picture);
					tileHolder.picture.setImageBitmap(null);
				}
				// getGeoPoint is the item's position, and the location icon shows only when
				// it has one.
				if (objectRef != null && cursor.getGeoPoint() != null) {
					tileHolder.locationIcon.setVisibility(View.VISIBLE);
				} else {
					tileHolder.locationIcon.setVisibility(View.INVISIBLE);
				}
				// With no row, all six storage icons are hidden.
				if (objectRef == null) {
					tileHolder.nasIcon.setVisibility(View.INVISIBLE);
					tileHolder.safIcon.setVisibility(View.INVISIBLE);
					tileHolder.dropboxIcon.setVisibility(View.INVISIBLE);
					tileHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
					tileHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
					tileHolder.ftpIcon.setVisibility(View.INVISIBLE);
				} else {
					// The row's own data is preferred. If it has none, the store is queried by key
					// and the first record's data is used, and that cursor is closed whether or
					// not it had a row.
					byte[] data = cursor.getData();
					if (data == null) {
						record = (RecordCursor) folderStore.queryByKey(objectRef);
						if (record.moveToFirst()) {
							data = record.getData();
						}
						record.close();
					}
					if (data == null) {
						tileHolder.nasIcon.setVisibility(View.INVISIBLE);
						tileHolder.safIcon.setVisibility(View.INVISIBLE);
						tileHolder.dropboxIcon.setVisibility(View.INVISIBLE);
						tileHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
						tileHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
						tileHolder.ftpIcon.setVisibility(View.INVISIBLE);
					} else {
						// The data bytes are decoded with the platform charset and the prefixes
						// are tested in order: smb, ftp, dbx, content, gdrive, onedrv. The first
						// match shows its one icon and hides the other five. For example, data
						// starting "dbx" shows only the Dropbox icon. Data matching no prefix
						// hides all six.
						dataText = new String(data);
						if (dataText.startsWith("smb")) {
							tileHolder.nasIcon.setVisibility(View.VISIBLE);
							tileHolder.safIcon.setVisibility(View.INVISIBLE);
							tileHolder.dropboxIcon.setVisibility(View.INVISIBLE);
							tileHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
							tileHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
							tileHolder.ftpIcon.setVisibility(View.INVISIBLE);
						} else if (dataText.startsWith("ftp")) {
							tileHolder.nasIcon.setVisibility(View.INVISIBLE);
							tileHolder.safIcon.setVisibility(View.INVISIBLE);
							tileHolder.dropboxIcon.setVisibility(View.INVISIBLE);
							tileHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
							tileHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
							tileHolder.ftpIcon.setVisibility(View.VISIBLE);
						} else if (dataText.startsWith("dbx")) {
							tileHolder.nasIcon.setVisibility(View.INVISIBLE);
							tileHolder.safIcon.setVisibility(View.INVISIBLE);
							tileHolder.dropboxIcon.setVisibility(View.VISIBLE);
							tileHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
							tileHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
							tileHolder.ftpIcon.setVisibility(View.INVISIBLE);
						} else if (dataText.startsWith("content")) {
							tileHolder.nasIcon.setVisibility(View.INVISIBLE);
							tileHolder.safIcon.setVisibility(View.VISIBLE);
							tileHolder.dropboxIcon.setVisibility(View.INVISIBLE);
							tileHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
							tileHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
							tileHolder.ftpIcon.setVisibility(View.INVISIBLE);
						} else if (dataText.startsWith("gdrive")) {
							tileHolder.nasIcon.setVisibility(View.INVISIBLE);
							tileHolder.safIcon.setVisibility(View.INVISIBLE);
							tileHolder.dropboxIcon.setVisibility(View.INVISIBLE);
							tileHolder.googleDriveIcon.setVisibility(View.VISIBLE);
							tileHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
							tileHolder.ftpIcon.setVisibility(View.INVISIBLE);
						} else if (dataText.startsWith("onedrv")) {
							tileHolder.nasIcon.setVisibility(View.INVISIBLE);
							tileHolder.safIcon.setVisibility(View.INVISIBLE);
							tileHolder.dropboxIcon.setVisibility(View.INVISIBLE);
							tileHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
							tileHolder.oneDriveIcon.setVisibility(View.VISIBLE);
							tileHolder.ftpIcon.setVisibility(View.INVISIBLE);
						} else {
							tileHolder.nasIcon.setVisibility(View.INVISIBLE);
							tileHolder.safIcon.setVisibility(View.INVISIBLE);
							tileHolder.dropboxIcon.setVisibility(View.INVISIBLE);
							tileHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
							tileHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
							tileHolder.ftpIcon.setVisibility(View.INVISIBLE);
						}
					}
				}
				if (objectRef != null) {
					// Description type 5 marks a video, as with the sort-mode comment above the
					// method.
					if (cursor.getDescriptionType().shortValue() == 5) {
						tileHolder.videoIcon.setVisibility(View.VISIBLE);
					} else {
						tileHolder.videoIcon.setVisibility(View.INVISIBLE);
					}
					if (showDetails) {
						tileHolder.text.setVisibility(View.VISIBLE);
						Date date = null;
						// Sort modes outside 0 to 5 match no case, so the text keeps whatever the
						// recycled view last showed.
						switch (sortMode) {
							case 0:
							case 1:
								typedValue = cursor.getDescription();
								// Type code 3 is a ZonedDate and 5 a PlainDate, both shown in the
								// device's zone; any other description has no date. Formatting
								// needs dateFormat and timeFormat, which only view types 1 and 2
								// set.
								switch (typedValue.getTypeCode()) {
									case 3:
										date = ((ZonedDate) typedValue).toZone(TimeZone.getDefault());
										break;
									case 5:
										date = ((PlainDate) typedValue).toZone(TimeZone.getDefault());
										break;
									default:
								}
								if (date != null) {
									tileHolder.text.setText(dateFormat.format(date) + " " + timeFormat.format(date));
								} else {
									tileHolder.text.setText(R.string.message_no_date);
								}
								break;
							case 4:
							case 5:
								// Name sort modes show the description text itself.
								tileHolder.text.setText(cursor.getDescription().getText());
								break;
							case 2:
							case 3:
								// Distances are measured from the item's point to the stored
								// location. Imperial mode uses the imperial distance and mile
								// formatting, and otherwise metric distance and metre formatting.
								// Without a location or a point, the text is empty.
								if (location != null) {
									final GeoPoint pointPosition = cursor.getGeoPoint();
									if (pointPosition == null) {
										tileHolder.text.setText("");
									} else if (imperialUnits) {
										final double distance = GeoPoint.distanceImperial(pointPosition, location);
										tileHolder.text.setText(ExifUtils.formatMiles(distance));
									} else {
										final double distance = GeoPoint.distanceMetric(pointPosition, location);
										tileHolder.text.setText(ExifUtils.formatMetres(distance));
									}
								} else {
									tileHolder.text.setText("");
								}
						}
					} else {
						tileHolder.text.setVisibility(View.INVISIBLE);
					}
				} else {
					// Without a row, the text keeps the visibility that showDetails asks for but
					// is cleared.
					if (showDetails) {
						tileHolder.text.setVisibility(View.VISIBLE);
						tileHolder.text.setText("");
					} else {
						tileHolder.text.setVisibility(View.INVISIBLE);
					}
				}
				break;
			case 2:
				// List rows always fill name, date, relative time, place and distance. Sort mode
				// and showDetails only choose which of them is bold.
				final ListViewHolder listHolder = (ListViewHolder) baseHolder;
				listHolder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						itemClickListener.onItemClick(v, MediaListAdapter.this, position);
					}
				});
				listHolder.root.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						return itemLongClickListener.onItemLongClick(v, MediaListAdapter.this, position);
					}
				});
				objectRef = null;
				if (cursor.moveToPosition(position)) {
					objectRef = cursor.getItemKey();

					thumbnailUpdater.bindView(listHolder.picture, objectRef);
					listHolder.picture.setImageBitmap(null);
					folderStore.addListener(objectRef, thumbnailUpdater);
					if (selectedIds != null && selectedIds.contains(objectRef)) {
						listHolder.checked.setVisibility(View.VISIBLE);
					} else {
						listHolder.checked.setVisibility(View.INVISIBLE);
					}
				} else {
					thumbnailUpdater.unbindView(listHolder.picture);
					listHolder.picture.setImageBitmap(null);
				}
				if (objectRef == null) {
					listHolder.videoIcon.setVisibility(View.INVISIBLE);
				} else if (cursor.getDescriptionType().shortValue() == 5) {
					listHolder.videoIcon.setVisibility(View.VISIBLE);
				} else {
					listHolder.videoIcon.setVisibility(View.INVISIBLE);
				}
				if (objectRef == null) {
					listHolder.name.setText("");
				} else {
					listHolder.name.setText(cursor.getDescription().getText());
					// Bold marks the field the list is sorted by, and only while details are
					// shown. For example, sort mode 4 bolds the name while date, relative time and
					// distance stay normal.
					if (showDetails && (sortMode == 4 || sortMode == 5)) {
						listHolder.name.setTypeface(null, Typeface.BOLD);
					} else {
						listHolder.name.setTypeface(null, Typeface.NORMAL);
					}
				}
				if (objectRef == null) {
					listHolder.date.setText("");
					listHolder.ago.setText("");
				} else {
					typedValue = cursor.getDescription();
					Date date;
					// Unlike tiles, list rows compute the date for every sort mode. They format it
					// with the medium date format and the PrettyTime that setViewType(2) builds.
					switch (typedValue.getTypeCode()) {
						case 3:
							date = ((ZonedDate) typedValue).toZone(TimeZone.getDefault());
							break;
						case 5:
							date = ((PlainDate) typedValue).toZone(TimeZone.getDefault());
							break;
						default:
							date = null;
					}
					if (date != null) {
						listHolder.date.setText(dateFormat.format(date) + " " + timeFormat.format(date));
					} else {
						listHolder.date.setText(R.string.message_no_date);
					}
					if (showDetails && (sortMode == 0 || sortMode == 1)) {
						listHolder.date.setTypeface(null, Typeface.BOLD);
					} else {
						listHolder.date.setTypeface(null, Typeface.NORMAL);
					}
					if (date != null) {
						// PrettyTime turns the date into a phrase relative to now, and the no-date
						// message is used when no date applies.
						listHolder.ago.setText(prettyTimeFormat.format(date));
					} else {
						listHolder.ago.setText(R.string.message_no_date);
					}
					if (showDetails && (sortMode == 0 || sortMode == 1)) {
						listHolder.ago.setTypeface(null, Typeface.BOLD);
					} else {
						listHolder.ago.setTypeface(null, Typeface.NORMAL);
					}
				}
				// Alpha is reset on each bind because a recycled row may still be dimmed to 0.6
				// from the "not yet requested" case.
				listHolder.locationText.setAlpha(1f);
				// Videos and missing rows show no place text.
				if (objectRef == null || cursor.getDescriptionType().shortValue() == 5) {
					listHolder.locationText.setText("");
				} else {
					String placeName = cursor.getPlace();
					String country = cursor.getCountry();
					// Both names null means no lookup has been stored yet, so a dimmed hint is
					// shown. Other cases: "Paris" and "France" give "Paris, France"; a null place
					// with "France" gives "France"; "Paris" with a null country gives "Paris". An
					// empty string on either side with the other present gives empty text.
					if (placeName == null && country == null) {
						listHolder.locationText.setText(R.string.message_location_name_not_yet_requested);
						listHolder.locationText.setAlpha(0.6f);
					} else if (placeName == null || placeName.equals("") || country == null || country.equals("")) {
						if (placeName == null && !(country == null || country.equals(""))) {
							listHolder.locationText.setText(country);
						} else {
							if (!(placeName == null || placeName.equals("")) && country == null) {
								listHolder.locationText.setText(placeName);
							} else {
								listHolder.locationText.setText("");
							}
						}
					} else {
						listHolder.locationText.setText(placeName + ", " + country);
					}
				}
				if (objectRef == null) {
					listHolder.distance.setText("");
				} else {
					final GeoPoint pointPosition = cursor.getGeoPoint();
					// The distance needs both the stored location and the item's point. The number
					// is followed by a space and the localized "away" word.
					if (location == null || pointPosition == null) {
						listHolder.distance.setText("");
					} else if (imperialUnits) {
						final double distance = GeoPoint.distanceImperial(pointPosition, location);
						listHolder.distance.setText(ExifUtils.formatMiles(distance) + " " + context.getResources().getString(R.string.part_away));
					} else {
						final double distance = GeoPoint.distanceMetric(pointPosition, location);
						listHolder.distance.setText(ExifUtils.formatMetres(distance) + " " + context.getResources().getString(R.string.part_away));
					}
				}
				if (showDetails && (sortMode == 2 || sortMode == 3)) {
					listHolder.distance.setTypeface(null, Typeface.BOLD);
				} else {
					listHolder.distance.setTypeface(null, Typeface.NORMAL);
				}
				break;
			case 3:
				final SmallTileViewHolder smallHolder = (SmallTileViewHolder) baseHolder;
				smallHolder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						itemClickListener.onItemClick(v, MediaListAdapter.this, position);
					}
				});
				smallHolder.root.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						return itemLongClickListener.onItemLongClick(v, MediaListAdapter.this, position);
					}
				});
				objectRef = null;
				if (cursor.moveToPosition(position)) {
					objectRef = cursor.getItemKey();

					thumbnailUpdater.bindView(smallHolder.picture, objectRef);
					smallHolder.picture.setImageBitmap(null);
					folderStore.addListener(objectRef, thumbnailUpdater);
					if (selectedIds != null && selectedIds.contains(objectRef)) {
						smallHolder.checked.setVisibility(View.VISIBLE);
					} else {
						smallHolder.checked.setVisibility(View.INVISIBLE);
					}
				} else {
					thumbnailUpdater.unbindView(smallHolder.picture);
					smallHolder.picture.setImageBitmap(null);
				}
				if (objectRef != null && cursor.getDescriptionType().shortValue() == 5) {
					smallHolder.videoIcon.setVisibility(View.VISIBLE);
				} else {
					smallHolder.videoIcon.setVisibility(View.INVISIBLE);
				}
		}
	}

	@Override
	public int getItemViewType(final int position) {
		// All positions share one type, the type last set by setViewType.
		return viewType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		switch (viewType) {
			case 2:
				final View listRoot = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.view_media_list, parent, false);
				// The picture and the check overlay are both sized to tileSize by tileSize, so the
				// overlay covers the picture's footprint on each row.
				ViewGroup.LayoutParams params = listRoot.findViewById(R.id.object_picture).getLayoutParams();
				params.width = tileSize;
				params.height = tileSize;
				params = listRoot.findViewById(R.id.checked).getLayoutParams();
				params.width = tileSize;
				params.height = tileSize;
				return new ListViewHolder(listRoot);
			case 3:
				final View smallTileRoot = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.view_media_small_tile, parent, false);
				// Only the height is set, so the tile's width comes from its layout and parent.
				smallTileRoot.getLayoutParams().height = tileSize;
				// Each small tile holder gets its own gray with alpha 80 and equal channels in
				// 0..49; for example, shade 20 gives argb(80, 20, 20, 20). The color belongs to the
				// holder, so it stays with the view when the view is recycled for another item.
				final int shade = random.nextInt(50);
				smallTileRoot.setBackgroundColor(Color.argb(80, shade, shade, shade));
				return new SmallTileViewHolder(smallTileRoot);
			default:
				final View tileRoot = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.view_media_tile, parent, false);
				// As with small tiles, only the height follows tileSize.
				tileRoot.getLayoutParams().height = tileSize;
				return new TileViewHolder(tileRoot);
		}
	}

	/**
	 * The given set itself is stored, not a copy, so later changes to it show on the next bind.
	 * Null clears every check overlay.
	 */
	public void setSelectedIds(Set<ObjectRef> selectedIds) {
		this.selectedIds = selectedIds;
	}

	/**
	 * Changes only the text and bolding chosen on later binds.
	 */
	public void setSortMode(int newSortMode) {
		this.sortMode = newSortMode;
	}

	/**
	 * Looks up the large tile's child views once per holder, so binds read fields instead of
	 * searching the view tree.
	 */
	static class TileViewHolder extends RecyclerView.ViewHolder {

		final View root;
		final ImageView picture;
		final TextView text;
		final ImageView videoIcon;
		final ImageView locationIcon;
		final ImageView nasIcon;
		final ImageView safIcon;
		final ImageView dropboxIcon;
		final ImageView googleDriveIcon;
		final ImageView oneDriveIcon;
		final ImageView ftpIcon;

		final View checked;

		TileViewHolder(View root) {
			super(root);
			this.root = root;
			picture = this.root.findViewById(R.id.object_picture);
			locationIcon = this.root.findViewById(R.id.location);
			text = this.root.findViewById(R.id.object_text);
			videoIcon = this.root.findViewById(R.id.video);
			checked = this.root.findViewById(R.id.checked);
			nasIcon = this.root.findViewById(R.id.nas);
			safIcon = this.root.findViewById(R.id.saf);
			dropboxIcon = this.root.findViewById(R.id.dropbox);
			googleDriveIcon = this.root.findViewById(R.id.google_drive);
			oneDriveIcon = this.root.findViewById(R.id.one_drive);
			ftpIcon = this.root.findViewById(R.id.ftp);
		}
	}

	/**
	 * Holds only the picture, video icon and check overlay, because small tiles show no text.
	 */
	static class SmallTileViewHolder extends RecyclerView.ViewHolder {

		final View root;
		final ImageView picture;
		final ImageView videoIcon;
		final View checked;

		SmallTileViewHolder(View root) {
			super(root);
			this.root = root;
			picture = this.root.findViewById(R.id.object_picture);
			videoIcon = this.root.findViewById(R.id.video);
			checked = this.root.findViewById(R.id.checked);
		}
	}

	/**
	 * Caches the list row's child views, found once when the holder is created.
	 */
	static class ListViewHolder extends RecyclerView.ViewHolder {

		final View root;
		final View checked;
		final ImageView picture;
		final TextView name;
		final ImageView videoIcon;
		final ImageView nasIcon;
		final ImageView safIcon;
		final ImageView dropboxIcon;
		final ImageView googleDriveIcon;
		final ImageView oneDriveIcon;
		final ImageView ftpIcon;
		final TextView date;
		final TextView ago;
		final TextView locationText;
		final TextView distance;

		ListViewHolder(View root) {
			super(root);
			this.root = root;
			picture = this.root.findViewById(R.id.object_picture);
			name = this.root.findViewById(R.id.object_name);
			videoIcon = this.root.findViewById(R.id.video);
			checked = this.root.findViewById(R.id.checked);
			date = this.root.findViewById(R.id.media_date);
			ago = this.root.findViewById(R.id.media_ago);
			locationText = this.root.findViewById(R.id.photo_location);
			distance = this.root.findViewById(R.id.photo_distance);
			nasIcon = this.root.findViewById(R.id.nas);
			safIcon = this.root.findViewById(R.id.saf);
			dropboxIcon = this.root.findViewById(R.id.dropbox);
			googleDriveIcon = this.root.findViewById(R.id.google_drive);
			oneDriveIcon = this.root.findViewById(R.id.one_drive);
			ftpIcon = this.root.findViewById(R.id.ftp);
		}
	}

	/**
	 * The cursor's current row is wherever the last bind left it, so a caller should move it to a
	 * position before reading values.
	 */
	public RecordCursor getCursor() {
		return this.cursor;
	}
}
