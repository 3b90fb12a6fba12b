/*
 * Acts on taps and long presses of folder rows through one shared listener that holds no state. A
 * tap saves the folder under "objectFolder" and chooses a screen from the default-view preference.
 * When the current activity was started with ACTION_GET_CONTENT, it forwards that action and
 * starts for result with 20484 so a choice can be passed back. A long press builds a popup whose
 * entries depend on the folder's kind, name and payload. onFolderMenuItemClick maps the
 * popup_folder choices to screens or dialogs in the same way.
 */
package eu.brisario.eagleeye;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.android.commons.folder.FolderActionListener;
import biz.pelterix.android.commons.objects.fileops.RenameFolderDialog;
import biz.pelterix.android.commons.storage.DirectoryPathDialog;
import biz.pelterix.data.store.FolderStore;
import eu.brisario.android.commons.storage.ObjectStorage;

import java.io.IOException;

class FolderNavigator implements FolderActionListener {
  /**
   * Single shared instance; the constructor is private and the class keeps no fields, so all
   * callers can use it.
   */
  public static FolderNavigator instance = new FolderNavigator();

  private FolderNavigator() {}

  @Override
  public void onFolderClick(final Activity activity, FolderInfo folder) {
    try {
      // The save happens before any screen starts. An IOException is dropped, so navigation goes
      // ahead even when the save fails.
      ObjectStorage.save(activity, folder, "objectFolder");
    } catch (IOException ignored) {
    }
    Intent intent;
    // Preference mapping: 1 opens the map, and 2, 3 and 5 open the grid with viewMode 1, 2 and 3.
    // Any other value, such as 4, takes the default branch. There, 12 items with 12 unread opens
    // the map and 12 items with 9 unread opens tiles.
    switch (AppPreferences.getDefaultViewType(PreferenceManager.getDefaultSharedPreferences(activity))) {
      case 1:
        intent = new Intent(activity, PhotoMapActivity.class);
        break;
      case 2:
        intent = new Intent(activity, PhotoGridActivity.class);
        // tiles
        intent.putExtra("viewMode", 1);
        break;
      case 3:
        intent = new Intent(activity, PhotoGridActivity.class);
        // list
        intent.putExtra("viewMode", 2);
        break;
      case 5:
        intent = new Intent(activity, PhotoGridActivity.class);
        // small tiles
        intent.putExtra("viewMode", 3);
        break;
      default:
        // all photos geotagged: open the map, otherwise the tiles
        if (folder.getItemCount() == folder.getUnreadCount()) {
          intent = new Intent(activity, PhotoMapActivity.class);
        } else {
          intent = new Intent(activity, PhotoGridActivity.class);
          intent.putExtra("viewMode", 1);
        }
        break;
    }
    // The cast requires FolderInfo to be Parcelable; otherwise it throws ClassCastException at
    // runtime.
    intent.putExtra("objectFolder", (Parcelable) folder);
    // Picker mode: the started screen keeps the GET_CONTENT action and runs for result, so the
    // caller can hear back.
    if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
      intent.setAction(Intent.ACTION_GET_CONTENT);
      activity.startActivityForResult(intent, 20484);
    } else {
      activity.startActivity(intent);
    }
  }

  @Override
  public void onFolderLongClick(final Activity activity, final FolderStore thumbnailLoader, final FolderInfo folder, View v) {
    PopupMenu popup = new PopupMenu(activity, v);
    // Kind 19 uses its own menu and an inline listener that handles only rename and ignore. Any
    // other id returns false.
    if (folder.getKind() == 19) {
      popup.getMenuInflater().inflate(R.menu.popup_dir, popup.getMenu());
      Menu menu = popup.getMenu();
      // Ignoring takes a filesystem path from Uri.getPath(), so it is offered only for URIs
      // starting with "file"; a folder may have no URI at all.
      if (folder.getPayload() == null || !((String) folder.getPayload()).startsWith("file")) {
        menu.findItem(R.id.menu_ignore_directory).setVisible(false);
      }
      // Rename is hidden when the name is empty or the payload is null or empty. This keeps
      // Uri.parse below from being handed a null payload.
      if (folder.getName().isEmpty() || folder.getPayload() == null || ((String) folder.getPayload()).isEmpty()) {
        menu.findItem(R.id.menu_rename).setVisible(false);
      }
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          switch (item.getItemId()) {
            case R.id.menu_rename:
              DialogFragment newFragment = RenameFolderDialog.newInstance(Uri.parse((String) folder.getPayload()));
              newFragment.show(activity.getFragmentManager(), "Rename Folder Dialog");
              return true;
            case R.id.menu_ignore_directory:
              // The filesystem path from the URI is passed to the dialog along with 3. The dialog
              // cannot be cancelled, so the user must answer it explicitly.
              DialogFragment ignoreDialog = DirectoryPathDialog.newInstance(Uri.parse((String) folder.getPayload()).getPath(), 3);
              ignoreDialog.setCancelable(false);
              ignoreDialog.show(activity.getFragmentManager(), "IgnoreDirDialog");
              return true;
            default:
              return false;
          }
        }
      });
    } else {
      // Every other kind uses popup_folder, and its choices are handled by onFolderMenuItemClick
      // through the listener.
      popup.getMenuInflater().inflate(R.menu.popup_folder, popup.getMenu());
      Menu menu = popup.getMenu();
      // For type 1, ignore is shown only for "file" URIs, and rename is shown but disabled for an
      // empty name or no URI. All other types get neither entry.
      if (folder.getKind() == 1) {
        if (folder.getPayload() == null || !((String) folder.getPayload()).startsWith("file")) {
          menu.findItem(R.id.menu_ignore_directory).setVisible(false);
        }
        menu.findItem(R.id.menu_rename).setEnabled(!folder.getName().isEmpty() && folder.getPayload() != null);
      } else {
        menu.findItem(R.id.menu_rename).setVisible(false);
        menu.findItem(R.id.menu_ignore_directory).setVisible(false);
      }
      // Collage is only offered when the folder holds at least one item.
      if (folder.getItemCount() == 0) {
        menu.findItem(R.id.menu_collage).setVisible(false);
      }
      popup.setOnMenuItemClickListener(new FolderMenuItemClickListener(activity, folder));
    }
    popup.show();
  }

  /**
   * The popup_folder choices, shared with FolderMenuItemClickListener. Each view entry repeats the
   * picker check from onFolderClick, so a choice made here can also return a result.
   */
  static boolean onFolderMenuItemClick(final Activity activity, final FolderInfo folder, MenuItem item) {
    // The variable intent is declared in the first case and reused by later ones. Java scopes it
    // to the whole switch, but each case must assign it before use.
    switch (item.getItemId()) {
      case R.id.menu_tiles:
        Intent intent = new Intent(activity, PhotoGridActivity.class);
        intent.putExtra("objectFolder", (Parcelable) folder);
        intent.putExtra("viewMode", 1);
        if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
          intent.setAction(Intent.ACTION_GET_CONTENT);
          activity.startActivityForResult(intent, 20484);
        } else {
          activity.startActivity(intent);
        }
        return true;
      case R.id.menu_small_tiles:
        intent = new Intent(activity, PhotoGridActivity.class);
        intent.putExtra("objectFolder", (Parcelable) folder);
        intent.putExtra("viewMode", 3);
        if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
          intent.setAction(Intent.ACTION_GET_CONTENT);
          activity.startActivityForResult(intent, 20484);
        } else {
          activity.startActivity(intent);
        }
        return true;
      case R.id.menu_list:
        intent = new Intent(activity, PhotoGridActivity.class);
        intent.putExtra("objectFolder", (Parcelable) folder);
        intent.putExtra("viewMode", 2);
        if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
          intent.setAction(Intent.ACTION_GET_CONTENT);
          activity.startActivityForResult(intent, 20484);
        } else {
          activity.startActivity(intent);
        }
        return true;
      case R.id.menu_map:
        intent = new Intent(activity, PhotoMapActivity.class);
        intent.putExtra("objectFolder", (Parcelable) folder);
        if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
          intent.setAction(Intent.ACTION_GET_CONTENT);
          activity.startActivityForResult(intent, 20484);
        } else {
          activity.startActivity(intent);
        }
        return true;
      case R.id.menu_gallery:
        intent = new Intent(activity, MediaGalleryActivity.class);
        intent.putExtra("objectFolder", (Parcelable) folder);
        // Gallery and slideshow both pass sortMode 1; the slideshow entry also sets slideshow to
        // true.
        intent.putExtra("sortMode", 1);
        if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
          intent.setAction(Intent.ACTION_GET_CONTENT);
          activity.startActivityForResult(intent, 20484);
        } else {
          activity.startActivity(intent);
        }
        return true;
      case R.id.menu_slideshow:
        intent = new Intent(activity, MediaGalleryActivity.class);
        intent.putExtra("objectFolder", (Parcelable) folder);
        intent.putExtra("slideshow", true);
        intent.putExtra("sortMode", 1);
        if (Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction())) {
          intent.setAction(Intent.ACTION_GET_CONTENT);
          activity.startActivityForResult(intent, 20484);
        } else {
          activity.startActivity(intent);
        }
        return true;
      // Collage always uses startActivity, even in picker mode, so it never returns a result.
      case R.id.menu_collage:
        intent = new Intent(activity, CollageActivity.class);
        intent.putExtra("objectFolder", (Parcelable) folder);
        activity.startActivity(intent);
        return true;
      case R.id.menu_rename:
        DialogFragment newFragment = RenameFolderDialog.newInstance(Uri.parse((String) folder.getPayload()));
        newFragment.show(activity.getFragmentManager(), "Rename Folder Dialog");
        return true;
      case R.id.menu_ignore_directory:
        DialogFragment ignoreDialog = DirectoryPathDialog.newInstance(Uri.parse((String) folder.getPayload()).getPath(), 3);
        ignoreDialog.setCancelable(false);
        ignoreDialog.show(activity.getFragmentManager(), "IgnoreDirDialog");
        return true;
      default:
        // Unknown ids return false, which leaves the choice unhandled for other menu listeners.
        return false;
    }
  }

}
