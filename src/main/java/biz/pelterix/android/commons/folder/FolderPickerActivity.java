/*
 * A folder picker that returns a chosen uri, together with the launching intent's "objects" extra,
 * as the activity result. The menu selects a browse mode, saved in the "navigationIndex"
 * preference (5 by default, or 6 or 7). Modes 6 and 7 keep their current directory in the "dir"
 * and "fullDir" preferences. When the service is ready, the activity registers for scan events,
 * and refreshList loads folders on a worker thread and applies them on the UI thread. Subclasses
 * create folders in onNewFolderNamed, which NewFolderDialog calls.
 */
package biz.pelterix.android.commons.folder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.calendar.SpacingDecoration;
import biz.pelterix.android.commons.preview.ObjectStore;
import biz.pelterix.android.commons.service.ServiceBoundActivity;
import biz.pelterix.android.commons.storage.RefreshListener;
import biz.pelterix.api.SelectionListener;
import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.data.folder.ItemComparator;
import biz.pelterix.data.store.FolderStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FolderPickerActivity<S> extends ServiceBoundActivity<S> implements SelectionListener, RefreshListener {

  /**
   * Gets only long clicks on folders of kind 19. Clicks are handled in this class.
   */
  private final FolderActionListener listener;
  /**
   * Each refresh takes the next number from this counter, and only the latest one may apply its
   * result.
   */
  private final AtomicInteger loads = new AtomicInteger();

  public FolderPickerActivity(Class<S> serviceClass, FolderActionListener listener) {
    super(serviceClass);
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_folder_picker);

    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    // Stays hidden until the first loaded list is shown.
    recyclerView.setVisibility(View.GONE);
    // One column as a placeholder, replaced by the computed span count when the adapter is
    // created.
    recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
    // 2 dp in pixels, for example 6 px at density 3.
    float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F,
            getResources().getDisplayMetrics());
    recyclerView.addItemDecoration(new SpacingDecoration(Math.round(spacing)));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_folder_picker, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean hasOption = true;
    if (id == R.id.menu_paste) {
      // Mode 5 has no current directory, so getPasteUri returns null there and nothing happens.
      Uri uri = getPasteUri();
      if (uri != null) {
        finishWithUri(uri.toString());
      }
    } else if (id == R.id.menu_new_folder) {
      NewFolderDialog.newInstance(getPasteUri()).show(getFragmentManager(), "New Folder Dialog");
    } else if (id == R.id.menu_folder) {
      // The mode is saved first, because refreshList and onPrepareOptionsMenu both read it back
      // from preferences. invalidateOptionsMenu makes the menu show the new mode.
      getPreferences(MODE_PRIVATE).edit().putInt("navigationIndex", 5).apply();
      refreshList(true);
      invalidateOptionsMenu();
    } else if (id == R.id.menu_structure) {
      getPreferences(MODE_PRIVATE).edit().putInt("navigationIndex", 6).apply();
      refreshList(true);
      invalidateOptionsMenu();
    } else if (id == R.id.menu_system) {
      getPreferences(MODE_PRIVATE).edit().putInt("navigationIndex", 7).apply();
      refreshList(true);
      invalidateOptionsMenu();
    } else {
      hasOption = super.onOptionsItemSelected(item);
    }
    return hasOption;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Paste is offered only when the mode's directory is set, and new folder only in mode 7. Other
    // index values leave the menu unchanged.
    switch (getNavigationIndex()) {
      case 5:
        menu.findItem(R.id.menu_paste).setVisible(false);
        menu.findItem(R.id.menu_new_folder).setVisible(false);
        menu.findItem(R.id.menu_folder).setChecked(true);
        break;
      case 6:
        String dir = getPreferences(MODE_PRIVATE).getString("dir", "");

        menu.findItem(R.id.menu_paste).setVisible(!dir.isEmpty());
        menu.findItem(R.id.menu_new_folder).setVisible(false);
        menu.findItem(R.id.menu_structure).setChecked(true);
        break;
      case 7:
        String fullDir = getPreferences(MODE_PRIVATE).getString("fullDir", "");

        menu.findItem(R.id.menu_paste).setVisible(!fullDir.isEmpty());
        menu.findItem(R.id.menu_new_folder).setVisible(!fullDir.isEmpty());
        menu.findItem(R.id.menu_system).setChecked(true);
        break;
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRestart() {
    super.onRestart();
    // Before the service is bound there is nothing to load. onServiceReady does the first refresh.
    if (getScanService() != null) {
      refreshList(false);
    }
  }

  @Override
  public void onServiceReady() {
    // Scan events then reach onRefresh, which reloads the list.
    getScanService().addScanListener(this);
    refreshList(false);
  }

  @Override
  public void onRefresh() {
    refreshList(false);
  }

  @Override
  public void onDismiss() {

  }

  protected void refreshList(final boolean scrollToTop) {
    // The number is taken on the calling thread, before loading starts, so a later call always
    // gets a higher number.
    final int load = loads.incrementAndGet();
    new Thread("Folder Refresh") {
      @Override
      public void run() {
        // With no service the load is skipped, and the counter keeps the number already taken.
        if (getScanService() != null) {
          final int navigationIndex = getNavigationIndex();
          final List<FolderInfo> folders = loadFolders(navigationIndex);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Drops the result if the mode changed or a newer load started while loading, so a
              // slow load cannot replace a newer list.
              if (navigationIndex == getNavigationIndex() && load == loads.get()) {
                final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // An existing FolderAdapter is refilled in place. A new adapter is built only the
                // first time.
                if (adapter != null) {
                  FolderAdapter folderAdapter = (adapter instanceof FolderAdapter) ? ((FolderAdapter) adapter) : null;
                  if (folderAdapter != null) {
                    folderAdapter.setFolders(folders);
                    if (scrollToTop) {
                      recyclerView.scrollToPosition(0);
                    }
                    return;
                  }
                }
                Display display = getWindowManager().getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                // For example, at 1080 px and density 3, minWidth is 540.5 and is cast to 540.
                // That gives 2 columns of 540 px and a picture height of 405.
                float minWidth = getResources().getDisplayMetrics().density * 180f + 0.5f;
                int columnCount = point.x / (int) minWidth;
                columnCount = columnCount < 1 ? 1 : columnCount;
                int columnWidth = point.x / columnCount;
                int pictureHeight = 3 * columnWidth / 4;
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // Not reversed, so SpacingDecoration puts its row gaps above items.
                layoutManager.setReverseLayout(false);
                layoutManager.setSpanCount(columnCount);
                // The Handler is created inside runOnUiThread, so it uses the main thread's
                // looper.
                recyclerView.setAdapter(new FolderAdapter(FolderPickerActivity.this, new Handler(),
                        getScanService().getFolderStore(), folders, pictureHeight,
                        new FolderActionListener() {

                          // 19: a folder that can be browsed into
                          @Override
                          public void onFolderLongClick(Activity activity, FolderStore folderStore, FolderInfo folder, View view) {
                            if (folder.getKind() == 19) {
                              FolderPickerActivity.this.listener.onFolderLongClick(activity, folderStore, folder, view);
                            }
                          }

                          @Override
                          public void onFolderClick(Activity activity, FolderInfo folder) {
                            // A kind 19 folder is opened in modes 6 and 7 by saving its String
                            // payload as the directory, and nothing happens in mode 5. Any other
                            // folder ends the activity with its payload as the uri.
                            if (folder.getKind() == 19) {
                              if (recyclerView.getAdapter() instanceof FolderAdapter) {
                                int navigationIndex = getNavigationIndex();
                                if (navigationIndex == 6) {
                                  getPreferences(MODE_PRIVATE).edit().putString("dir", (String) folder.getPayload()).apply();
                                  refreshList(true);
                                  invalidateOptionsMenu();
                                } else if (navigationIndex == 7) {
                                  getPreferences(MODE_PRIVATE).edit().putString("fullDir", (String) folder.getPayload()).apply();
                                  refreshList(true);
                                  invalidateOptionsMenu();
                                }
                              }
                            } else {
                              finishWithUri((String) folder.getPayload());
                            }
                          }
                        }));
                recyclerView.setVisibility(View.VISIBLE);
              }
            }
          });
        }
      }
    }.start();
  }

  private int getNavigationIndex() {
    // Defaults to mode 5 when no mode has been saved.
    return getPreferences(Context.MODE_PRIVATE).getInt("navigationIndex", 5);
  }

  /**
   * Runs on the refresh thread and expects the service's store to be an ObjectStore. Any other
   * index, or a null list, gives an empty list, so the adapter never receives null.
   */
  private List<FolderInfo> loadFolders(int navigationIndex) {
    List<FolderInfo> folders = null;
    ObjectStore objectStore = (ObjectStore) getScanService().getFolderStore();
    if (navigationIndex == 5) {
      folders = objectStore.listFolderPaths(false);
      Collections.sort(folders, new ItemComparator());
    } else if (navigationIndex == 6) {
      String dir = getPreferences(MODE_PRIVATE).getString("dir", "");
      folders = FolderListFactory.listCachedFolders(this, objectStore, dir);
    } else if (navigationIndex == 7) {
      String fullDir = getPreferences(MODE_PRIVATE).getString("fullDir", "");
      folders = FolderListFactory.listStorageFolders(this, objectStore, fullDir);
    }
    if (folders == null) {
      folders = new ArrayList<>();
    }
    return folders;
  }

  /**
   * Returns the current directory of mode 6 or 7 as a uri, and null in any other mode.
   */
  private Uri getPasteUri() {
    Uri uri = null;
    int navigationIndex = getNavigationIndex();
    if (navigationIndex == 6) {
      String selectedFolder = getPreferences(MODE_PRIVATE).getString("dir", null);
      uri = Uri.parse(selectedFolder);
    } else if (navigationIndex == 7) {
      String selectedPath = getPreferences(MODE_PRIVATE).getString("fullDir", null);
      uri = Uri.parse(selectedPath);
    }
    return uri;
  }

  private void finishWithUri(String uri) {
    // The "objects" extra is passed on to the result as it is. This needs the launching intent to
    // carry extras.
    HashSet objects = (HashSet) getIntent().getExtras().getSerializable("objects");
    Intent data = new Intent();
    data.putExtra("objects", objects);
    data.putExtra("uri", uri);
    setResult(RESULT_OK, data);
    finish();
  }

  /**
   * Called by NewFolderDialog with the parent uri, which may be null, and a name that is not
   * empty.
   */
  protected abstract void onNewFolderNamed(Uri uri, String folderName);

}
