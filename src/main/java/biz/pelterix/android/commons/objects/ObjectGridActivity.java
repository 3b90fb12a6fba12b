/*
 * Shows the objects of one folder as a grid of tiles, reading them from the bound service's
 * FolderStore. onCreate restores the view and sort modes, reads the folder from the launching
 * intent and builds the grid hidden. onServiceReady calls applyViewMode, which creates the
 * MediaListAdapter and starts a revealing refreshCursor. refreshCursor queries and sorts on a
 * worker thread and installs the cursor on the UI thread, where lastRefreshTime drops stale
 * results. A long press starts a selection mode held in selectedObjects and actionMode, whose
 * copy, move, delete and share actions hand the selection to other screens; subclasses supply
 * defaults and react to results.
 */
package biz.pelterix.android.commons.objects;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.calendar.SpacingDecoration;
import biz.pelterix.android.commons.objects.fileops.DeleteObjectsDialog;
import biz.pelterix.android.commons.objects.fileops.ObjectsDeleteListener;
import biz.pelterix.android.commons.service.ServiceBoundActivity;
import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.sorting.DateSortKey;
import biz.pelterix.android.commons.sorting.DistanceSortKey;
import biz.pelterix.android.commons.sorting.ItemsSortKey;
import biz.pelterix.android.commons.sorting.NameSortKey;
import biz.pelterix.android.commons.sorting.PreviewSortKey;
import biz.pelterix.android.commons.sorting.SortedCursor;
import biz.pelterix.storage.model.ObjectRef;
import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.data.store.FolderStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * S is the service type handed to ServiceBoundActivity; getScanService() returns null until it is
 * bound, and most methods here check for that.
 */
public abstract class ObjectGridActivity<S> extends ServiceBoundActivity<S> implements ObjectsDeleteListener {
	
	/**
	 * Activity started to pick a copy or move destination; when null, the copy and move items are
	 * hidden in the selection menu.
	 */
	private final Class<? extends Activity> activityClass;

	/**
	 * 2 and 3 pick the two other tile layouts in applyViewMode, and any other value the small-tile
	 * grid; kept across recreation through onSaveInstanceState.
	 */
	private int viewMode;
	/**
	 * Sort code read by refreshCursor; codes without a case there leave rows in query order.
	 */
	private int sortMode;

	private FolderInfo folder;

	/**
	 * Stamp of the newest refresh request; volatile because worker threads compare against it
	 * while new requests overwrite it.
	 */
	private volatile long lastRefreshTime = 0;

	/**
	 * Non-null exactly while selection mode is open, which turns a tap into a selection toggle
	 * instead of onObjectClicked.
	 */
	private ActionMode actionMode = null;

	/**
	 * Keys of the selected rows; emptied in onDestroyActionMode, so actions copy it before
	 * finishing the mode.
	 */
	private final HashSet<ObjectRef> selectedObjects = new HashSet<ObjectRef>();

	public ObjectGridActivity(Class<S> serviceClass, Class<? extends Activity> activityClass) {
		super(serviceClass);
		this.activityClass = activityClass;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated activity keeps the modes saved in onSaveInstanceState; a fresh start asks
		// the subclass for defaults.
		if (savedInstanceState != null) {
			viewMode = savedInstanceState.getInt("viewMode");
			sortMode = savedInstanceState.getInt("sortMode");
		} else {
			viewMode = getDefaultViewMode();
			sortMode = getDefaultSortMode();
		}

		// The launching intent must carry an "objectFolder" extra; its name becomes the action bar
		// title below.
		folder = (ParcelableObjectFolder) this.getIntent().getExtras().getSerializable("objectFolder");

		// requestFeature has to come before setContentView, which fixes the window features; the
		// overlay lets tiles scroll under the translucent bar.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.activity_object_grid);

		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		// Stays hidden until a refresh started with show set finishes, so an empty or half-built
		// grid is never shown.
		recyclerView.setVisibility(View.GONE);

		// One column is only a start; applyViewMode sets the real span count once the screen width
		// is read.
		recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
		// One dp in pixels, so at density 3.0 the gap between tiles is 3 px after rounding.
		final float spacing =
		    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		recyclerView.addItemDecoration(new SpacingDecoration(Math.round(spacing)));

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(folder.getName());

		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(
		    R.color.transparent_action_bar)));
		actionBar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
	}

	@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Cancelled pickers are ignored; an OK result carries the chosen objects and the destination
	  // as a "uri" string.
	  if (resultCode == Activity.RESULT_OK) {
	  	// 3846: copy destination chosen, 3847: move destination chosen
	  	if (requestCode == 3846) {
	  		onObjectsCopied((Collection<ObjectRef>) data.getSerializableExtra("objects"), data.getStringExtra("uri"));
	  	} else if (requestCode == 3847) {
	  		onObjectsMoved((Collection<ObjectRef>) data.getSerializableExtra("objects"), data.getStringExtra("uri"));
	  	}
	  }
	  super.onActivityResult(requestCode, resultCode, data);
  }

	/**
	 * Resolves the selected objects to the URIs stored in their records.
	 */
  protected ArrayList<Uri> getSelectedUris() {
		final ArrayList<Uri> selectedUris = new ArrayList<Uri>();
		
		final FolderStore store = getScanService().getFolderStore();
		for (ObjectRef ref : selectedObjects) {
			final RecordCursor row = ((RecordCursor) store.queryByKey(ref));
			if (row.moveToFirst()) {
				if (row.getData() != null) {
					selectedUris.add(Uri.parse(new String(row.getData())));
				}
			}
			row.close();
		}
		return selectedUris;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("viewMode", viewMode);
		state.putInt("sortMode", sortMode);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the stored intent changes; folder keeps its onCreate value, and reapplying the mode
		// reloads the rows.
		setIntent(intent);
		applyViewMode(viewMode);
		invalidateOptionsMenu();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Before the service is bound the first load comes from onServiceReady, so nothing is
		// reloaded here.
		if (getScanService() != null) {
			refreshCursor(sortMode, isGeoOnly(), false);
		}
	}

	@Override
	public void onServiceReady() {
		// First moment getScanService() is non-null, so the adapter can be built and the first
		// revealing load started.
		applyViewMode(viewMode);
	}
	
	protected int getViewMode() {
		return viewMode;
	}
	
	protected int getSortMode() {
		return sortMode;
	}
	
	protected FolderInfo getFolder() {
		return folder;
	}

	/**
	 * The mode is stored even without a service so the later call from onServiceReady uses it. The
	 * first call with a service creates the adapter and starts the refresh that reveals the grid;
	 * later calls retune the existing adapter and reload its rows.
	 */
	protected void applyViewMode(int viewMode) {
		this.viewMode = viewMode;

		if (getScanService() != null) {
			Point outSize = new Point();
			this.getWindowManager().getDefaultDisplay().getSize(outSize);

			int thumbnailColumns;
			int thumbnailWidth;
			int viewType;

			// Example on a 1080 px portrait screen at density 3.0: default gives 3 columns of 360
			// px, mode 3 gives 6 columns of 180 px, mode 2 gives 360 px tiles in 1 column.
			switch (viewMode) {
			case 2:
				viewType = 2;
				thumbnailWidth = outSize.x / gridColumnsForSmallItems(outSize);
				// 260 dp as pixels, rounded to nearest by adding 0.5 before truncating; the column
				// count is clamped to at least 1.
				int minColumnWidth = (int) (260 * getResources().getDisplayMetrics().density + 0.5f);
				thumbnailColumns = outSize.x / minColumnWidth;
				if (thumbnailColumns < 1) {
					thumbnailColumns = 1;
				}
				break;
			case 3:
				viewType = 3;
				thumbnailColumns = gridColumnsForCompactItems(outSize);
				thumbnailWidth = outSize.x / thumbnailColumns;
				break;
			default:
				viewType = 1;
				thumbnailColumns = gridColumnsForSmallItems(outSize);
				thumbnailWidth = outSize.x / thumbnailColumns;
				break;
			}

			final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			layoutManager.setSpanCount(thumbnailColumns);

			final MediaListAdapter adapter = (MediaListAdapter) recyclerView.getAdapter();
			// Null only on the first call with a bound service; later calls keep the adapter and
			// its listeners.
			if (adapter != null) {
				adapter.setViewType(viewType);
				adapter.setTileSize(thumbnailWidth);
				adapter.notifyDataSetChanged();
				// Reloads the rows too: the file-operation callbacks reapply the mode to show changes.
				refreshCursor(sortMode, isGeoOnly(), false);
			} else {
				recyclerView.setAdapter(new MediaListAdapter(this, 
				    new Handler(), getScanService().getFolderStore(), null, thumbnailWidth, viewType,
				    getScanService().getCurrentLocation(), getSortMode(), showDetails(), useImperialUnits(), new OnItemClickListener() {
					    @Override
					    public void onItemClick(View view, MediaListAdapter adapter, int position) {
						    // The cursor is moved to the tapped row before its key is read; in
						    // selection mode the tap toggles that key and its check mark.
						    final RecordCursor cursor = adapter.getCursor();
						    cursor.moveToPosition(position);
						    if (actionMode != null) {
							    final ObjectRef ref = cursor.getItemKey();
							    if (selectedObjects.contains(ref)) {
								    selectedObjects.remove(ref);
								    view.findViewById(R.id.checked).setVisibility(View.INVISIBLE);
							    } else {
								    selectedObjects.add(ref);
								    view.findViewById(R.id.checked).setVisibility(View.VISIBLE);
							    }
							    // The singular word is used only for exactly one selected object.
							    switch (selectedObjects.size()) {
							    case 0:
								    actionMode.setSubtitle("0 " + getResources().getString(R.string.part_objects));
								    break;
							    case 1:
								    actionMode.setSubtitle("1 " + getResources().getString(R.string.part_object));
								    break;
							    default:
								    actionMode.setSubtitle(selectedObjects.size() + " "
								        + getResources().getString(R.string.part_objects));
								    break;
							    }
							    // Giving the adapter the set lets rebound tiles show the right
							    // check marks after scrolling.
							    adapter.setSelectedIds(selectedObjects);
						    } else {
							    onObjectClicked(cursor.getItemKey());
						    }
					    };
				    }, new OnItemLongClickListener() {
					    @Override
					    public boolean onItemLongClick(final View view, final MediaListAdapter adapter, final int position) {
						    // Returning false leaves a long press unhandled while a selection is
						    // already open.
						    if (actionMode != null) {
							    return false;
						    }

						    // The pressed item is selected inside onCreateActionMode, so the mode
						    // opens with one object already checked.
						    actionMode = startActionMode(new ActionMode.Callback() {
							    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
								    mode.setTitle(getResources().getString(R.string.title_select_objects));
								    mode.getMenuInflater().inflate(R.menu.action_mode_media, menu);
								    mode.getMenu().findItem(R.id.menu_copy).setVisible(activityClass != null);
								    mode.getMenu().findItem(R.id.menu_move).setVisible(activityClass != null);

								    final RecordCursor cursor = adapter.getCursor();
								    cursor.moveToPosition(position);
								    final ObjectRef ref = cursor.getItemKey();
								    if (selectedObjects.contains(ref)) {
									    selectedObjects.remove(ref);
									    view.findViewById(R.id.checked).setVisibility(View.INVISIBLE);
								    } else {
									    selectedObjects.add(ref);
									    view.findViewById(R.id.checked).setVisibility(View.VISIBLE);
								    }
								    switch (selectedObjects.size()) {
								    case 0:
									    mode.setSubtitle("0 " + getResources().getString(R.string.part_objects));
									    break;
								    case 1:
									    mode.setSubtitle("1 " + getResources().getString(R.string.part_object));
									    break;
								    default:
									    mode.setSubtitle(selectedObjects.size() + " "
									        + getResources().getString(R.string.part_objects));
									    break;
								    }
								    adapter.setSelectedIds(selectedObjects);
								    return true;
							    }

							    // Called each time the action mode is shown.
							    // Always called after onCreateActionMode, but
							    // may be called multiple times if the mode is
							    // invalidated.
							    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
								    return false; // Return false if nothing is
								                  // done.
							    }

							    // Called when the user selects a contextual
							    // menu item
							    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
								    if (item.getItemId() == R.id.menu_copy) {
									    Intent intent = new Intent(ObjectGridActivity.this, activityClass);
									    intent.putExtra("action", "copy");
									    // mode.finish() clears selectedObjects through
									    // onDestroyActionMode, so a copy of the set is handed over
									    // (an intent that is not parcelled keeps the set itself).
									    intent.putExtra("objects", new HashSet<ObjectRef>(selectedObjects));
									    startActivityForResult(intent, 3846);
									    mode.finish();
								    } else if (item.getItemId() == R.id.menu_move) {
									    Intent intent = new Intent(ObjectGridActivity.this, activityClass);
									    intent.putExtra("action", "move");
									    intent.putExtra("objects", new HashSet<ObjectRef>(selectedObjects));
									    startActivityForResult(intent, 3847);
									    mode.finish();
								    } else if (item.getItemId() == R.id.menu_delete) {
									    // The dialog gets its own list because mode.finish()
									    // empties selectedObjects right after.
									    DeleteObjectsDialog.newInstance(new ArrayList<ObjectRef>(selectedObjects)).show(
									        getFragmentManager(), "Delete Objects Confirmation Dialog");
									    mode.finish();
								    } else if (item.getItemId() == R.id.menu_share) {
									    final Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
									    shareIntent.setType("image/*");
									    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, getSelectedUris());
									    startActivity(Intent.createChooser(shareIntent,
									        getResources().getString(R.string.title_share)));
									    mode.finish();
								    } else if (item.getItemId() == R.id.menu_select_all) {
									    final RecordCursor cursor = adapter.getCursor();
									    // Position -1 lets the moveToNext loop include the first
									    // row; already selected keys are absorbed by the set, and
									    // the mode stays open.
									    cursor.moveToPosition(-1);
									    while (cursor.moveToNext()) {
										    selectedObjects.add(cursor.getItemKey());
									    }
									    adapter.setSelectedIds(selectedObjects);
                      adapter.notifyDataSetChanged();
									    mode.setSubtitle(selectedObjects.size() + " " + getResources().getString(
									        selectedObjects.size() == 1 ? R.string.part_object : R.string.part_objects));
								    } else {
									    return onOtherActionItemClicked(mode, item);
								    }

								    return true;
							    }

							    // Called when the user exits the action mode
							    public void onDestroyActionMode(ActionMode mode) {
								    // Ending the mode resets selection state, which is why the
								    // actions above snapshot selectedObjects first.
								    actionMode = null;
								    selectedObjects.clear();
								    adapter.setSelectedIds(selectedObjects);
                    adapter.notifyDataSetChanged();
							    }
						    });
						    return true;
					    }
				    }));
				// Only this first load reveals the grid; later reloads keep it visible as it is.
				refreshCursor(sortMode, isGeoOnly(), true);
			}
		}
	}

	/**
	 * Columns for 110 dp tiles, capped at 6 in landscape and 4 in portrait and never below 2; 1920
	 * px at density 3.0 in landscape gives 1920 / 330 = 5.
	 */
	private int gridColumnsForSmallItems(final Point outSize) {
		int thumbnailColumns;
		int itemWidth = (int) (110 * getResources().getDisplayMetrics().density + 0.5f);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			thumbnailColumns = (outSize.x / itemWidth) > 6 ? 6 : (outSize.x / itemWidth);
		} else {
			thumbnailColumns = (outSize.x / itemWidth) > 4 ? 4 : (outSize.x / itemWidth);
		}
		if (thumbnailColumns < 2) {
			thumbnailColumns = 2;
		}
		return thumbnailColumns;
	}

	/**
	 * Columns for 60 dp tiles, capped at 12 in landscape and 8 in portrait and never below 3; 1920
	 * px at density 3.0 gives 1920 / 180 = 10.
	 */
	private int gridColumnsForCompactItems(final Point outSize) {
		int thumbnailColumns;
		int itemWidth = (int) (60 * getResources().getDisplayMetrics().density + 0.5f);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			thumbnailColumns = (outSize.x / itemWidth) > 12 ? 12 : (outSize.x / itemWidth);
		} else {
			thumbnailColumns = (outSize.x / itemWidth) > 8 ? 8 : (outSize.x / itemWidth);
		}
		if (thumbnailColumns < 3) {
			thumbnailColumns = 3;
		}
		return thumbnailColumns;
	}

	/**
	 * The grid stays visible while the rows are re-sorted in the background.
	 */
	protected void setSortMode(int sortMode) {
		this.sortMode = sortMode;
		refreshCursor(sortMode, isGeoOnly(), false);
	}

	/**
	 * Counts the adapter's cursor rows, 0 without a cursor, and sets the subtitle only when its
	 * text differs; the adapter must already exist.
	 */
	protected void updateSubtitle() {
		final RecyclerView view = (RecyclerView) findViewById(R.id.recyclerView);
		final MediaListAdapter adapter = (MediaListAdapter) view.getAdapter();
		int count = 0;
		if (adapter.getCursor() != null) {
			count = adapter.getCursor().getCount();
		}
		String subtitle = Integer.toString(count);
		if (count == 1) {
			subtitle += " " + getResources().getString(R.string.part_object);
		} else {
			subtitle += " " + getResources().getString(R.string.part_objects);
		}
		ActionBar actionBar = getActionBar();
		if (!subtitle.equals(actionBar.getSubtitle())) {
			actionBar.setSubtitle(subtitle);
		}
	}

	/**
	 * Queries and sorts off the UI thread. Each call stamps lastRefreshTime; a result is kept only
	 * if its stamp is still the latest. A dropped revealing refresh still reveals the grid.
	 */
	private void refreshCursor(final int sort, final boolean geoOnly, final boolean show) {
		// The stamp is written before the thread starts, so a later call supersedes this one even
		// if its query finishes first.
		final long requestTime = lastRefreshTime = SystemClock.elapsedRealtime();
		new Thread("RefreshCursor") {
			@Override
			public void run() {
				// The query needs the bound service; it runs here to keep the folder store off the
				// UI thread.
				final SortedCursor cursor = new SortedCursor(getScanService().getFolderStore().queryObjects(folder, geoOnly));

				// A newer refresh has started; drop this result unless it has to be shown
				if (!show && requestTime != lastRefreshTime) {
					cursor.close();
					return;
				}

				// The boolean passed to each key picks one of the two directions listed for that
				// field.
				switch (sort) {
				case 0:
					cursor.sortBy(new DateSortKey(false, TimeZone.getDefault()));
					break;
				case 1:
					cursor.sortBy(new DateSortKey(true, TimeZone.getDefault()));
					break;
				case 2:
					// Without a bound service the distance key gets a null location.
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
				case 8:
					cursor.sortBy(new ItemsSortKey(false));
					break;
				case 9:
					cursor.sortBy(new DateSortKey(false, TimeZone.getDefault()));
					break;
				default:
					break;
				}

				// Checked again because sorting can take long enough for a newer refresh to start.
				if (!show && requestTime != lastRefreshTime) {
					cursor.close();
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Final check before installing: a stale cursor is closed even for a
						// revealing refresh, which still makes the grid visible.
						if (requestTime != lastRefreshTime) {
							cursor.close();
							// A stale revealing refresh still reveals the grid; the newer one fills it.
							if (show) {
								findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
							}
							return;
						}

						final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
						final MediaListAdapter adapter = (MediaListAdapter) recyclerView.getAdapter();
						adapter.setCursor(cursor);

						// Only codes that were sorted above are passed to the adapter; others keep
						// its previous sort mode.
						switch (sort) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 8:
						case 9:
							adapter.setSortMode(sort);
							break;
						}

						// The subtitle count is taken from the new cursor before the tiles redraw.
						updateSubtitle();
						adapter.notifyDataSetChanged();
						if (show) {
							recyclerView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Called from onActivityResult after a copy destination is chosen, with the objects and the
	 * destination as a string.
	 */
	abstract protected void onObjectsCopied(Collection<ObjectRef> objects, String destinationUri);
	
	abstract protected void onObjectsMoved(Collection<ObjectRef> objects, String destinationUri);
	
	/**
	 * Called for a tap outside selection mode with the tapped row's key.
	 */
	abstract protected void onObjectClicked(ObjectRef ref);

	
	abstract protected boolean useImperialUnits();

	abstract protected boolean showDetails();

	/**
	 * Codes 2 and 3 pick the two other layouts; anything else gives small tiles.
	 */
	abstract protected int getDefaultViewMode();

	abstract protected int getDefaultSortMode();
	
	/**
	 * Passed to queryObjects on every refresh to filter the folder's rows.
	 */
	abstract protected boolean isGeoOnly();

	/**
	 * Gets menu items the selection mode does not handle; its result is returned from
	 * onActionItemClicked.
	 */
	abstract protected boolean onOtherActionItemClicked(ActionMode mode, MenuItem item);
}
