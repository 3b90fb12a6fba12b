/*
 * Turns a list of FolderInfo into RecyclerView rows that show a thumbnail, name, item count, a
 * second count and one storage-type icon. onBindViewHolder fills a recycled FolderViewHolder from
 * the entry at that position. It ties the row's picture to one shared ThumbnailUpdater and
 * registers that updater with the FolderStore for the folder's first item. When isPro is false, it
 * may lock the row at random. Taps and long presses go to the FolderActionListener, or open the
 * purchase dialog when the row is locked. setFolders can swap in a new list at any time and
 * redraws every row.
 */
package eu.brisario.eagleeye;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.android.commons.folder.FolderActionListener;
import biz.pelterix.android.commons.objects.ThumbnailUpdater;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.storage.model.ObjectRef;

import java.util.List;
import java.util.Random;

class FolderAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private final Activity activity;
  /**
   * Store that each bound row's first item is registered with, using the shared updater as
   * listener; it is also passed on to the long-click handler.
   */
  private final FolderStore thumbnailLoader;
  private final int thumbnailHeight;
  private final FolderActionListener clickListener;
  /**
   * Not final, because setFolders replaces it. The click listeners read it when the tap happens,
   * so they use whatever list is current then. It must be non-null, since getItemCount calls
   * size() on it.
   */
  private List<FolderInfo> folders;
  /**
   * A single updater, built from the constructor's handler, that every row binds its picture view
   * to. No row gets an updater of its own.
   */
  private final ThumbnailUpdater bitmapLoader;
  private final boolean isPro;
  /**
   * Drives the free-version lock roll in onBindViewHolder. It is drawn again on every bind.
   */
  private final Random random = new Random();

  public FolderAdapter(Activity activity, Handler handler, FolderStore thumbnailLoader,
                       List<FolderInfo> folders, int thumbnailHeight, FolderActionListener clickListener,
                       boolean isPro) {
    this.activity = activity;
    this.thumbnailLoader = thumbnailLoader;
    this.folders = folders;
    this.thumbnailHeight = thumbnailHeight;
    this.clickListener = clickListener;
    this.isPro = isPro;
    bitmapLoader = new ThumbnailUpdater(handler);
  }

  /**
   * Swaps the list reference and asks for a full redraw. Positions held by earlier click listeners
   * now index into the new list.
   */
  public void setFolders(List<FolderInfo> folders) {
    this.folders = folders;
    this.notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return folders.size();
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    // getItemViewType always returns 1, so every holder takes this branch.
    switch (holder.getItemViewType()) {
      case 1: {
        final FolderViewHolder folderHolder = (FolderViewHolder) holder;
        FolderInfo folder = folders.get(position);
        ObjectRef objectRef = folder.getFirstItem();
        // Kind 19 hides the count but keeps its space, because INVISIBLE still takes part in
        // layout.
        if (folder.getKind() == 19) {
          folderHolder.folderSize.setVisibility(View.INVISIBLE);
        } else {
          folderHolder.folderSize.setVisibility(View.VISIBLE);
        }
        // Only kinds 1 and 19 may show a storage icon. The payload is cast to String and its
        // prefixes are tested in order, with the first match winning. For example, a payload
        // starting with "gdrive" shows only the Google Drive icon. Every branch sets all six icons
        // explicitly, because a recycled holder may still show the icon from its last row.
        if (folder != null && (folder.getKind() == 1 || folder.getKind() == 19)) {
          // show the icon of the storage the folder is located on
          if (folder.getPayload() == null) {
            folderHolder.nasIcon.setVisibility(View.INVISIBLE);
            folderHolder.safIcon.setVisibility(View.INVISIBLE);
            folderHolder.dropboxIcon.setVisibility(View.INVISIBLE);
            folderHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.ftpIcon.setVisibility(View.INVISIBLE);
          } else if (((String) folder.getPayload()).startsWith("content")) {
            folderHolder.nasIcon.setVisibility(View.INVISIBLE);
            folderHolder.safIcon.setVisibility(View.VISIBLE);
            folderHolder.dropboxIcon.setVisibility(View.INVISIBLE);
            folderHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.ftpIcon.setVisibility(View.INVISIBLE);
          } else if (((String) folder.getPayload()).startsWith("smb")) {
            folderHolder.nasIcon.setVisibility(View.VISIBLE);
            folderHolder.safIcon.setVisibility(View.INVISIBLE);
            folderHolder.dropboxIcon.setVisibility(View.INVISIBLE);
            folderHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.ftpIcon.setVisibility(View.INVISIBLE);
          } else if (((String) folder.getPayload()).startsWith("dbx")) {
            folderHolder.nasIcon.setVisibility(View.INVISIBLE);
            folderHolder.safIcon.setVisibility(View.INVISIBLE);
            folderHolder.dropboxIcon.setVisibility(View.VISIBLE);
            folderHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.ftpIcon.setVisibility(View.INVISIBLE);
          } else if (((String) folder.getPayload()).startsWith("gdrive")) {
            folderHolder.nasIcon.setVisibility(View.INVISIBLE);
            folderHolder.safIcon.setVisibility(View.INVISIBLE);
            folderHolder.dropboxIcon.setVisibility(View.INVISIBLE);
            folderHolder.googleDriveIcon.setVisibility(View.VISIBLE);
            folderHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.ftpIcon.setVisibility(View.INVISIBLE);
          } else if (((String) folder.getPayload()).startsWith("onedrv")) {
            folderHolder.nasIcon.setVisibility(View.INVISIBLE);
            folderHolder.safIcon.setVisibility(View.INVISIBLE);
            folderHolder.dropboxIcon.setVisibility(View.INVISIBLE);
            folderHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.oneDriveIcon.setVisibility(View.VISIBLE);
            folderHolder.ftpIcon.setVisibility(View.INVISIBLE);
          } else if (((String) folder.getPayload()).startsWith("ftp")) {
            folderHolder.nasIcon.setVisibility(View.INVISIBLE);
            folderHolder.safIcon.setVisibility(View.INVISIBLE);
            folderHolder.dropboxIcon.setVisibility(View.INVISIBLE);
            folderHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.ftpIcon.setVisibility(View.VISIBLE);
          } else {
            folderHolder.nasIcon.setVisibility(View.INVISIBLE);
            folderHolder.safIcon.setVisibility(View.INVISIBLE);
            folderHolder.dropboxIcon.setVisibility(View.INVISIBLE);
            folderHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
            folderHolder.ftpIcon.setVisibility(View.INVISIBLE);
          }
        }  else {
          folderHolder.nasIcon.setVisibility(View.INVISIBLE);
          folderHolder.safIcon.setVisibility(View.INVISIBLE);
          folderHolder.dropboxIcon.setVisibility(View.INVISIBLE);
          folderHolder.googleDriveIcon.setVisibility(View.INVISIBLE);
          folderHolder.oneDriveIcon.setVisibility(View.INVISIBLE);
          folderHolder.ftpIcon.setVisibility(View.INVISIBLE);
        }
        // With no first item, the picture is unbound from the updater so a late thumbnail cannot
        // land in a reused view. Kind 19 then gets the folder drawable and other kinds get an
        // empty picture.
        if (objectRef == null) {
          bitmapLoader.unbindView(folderHolder.folderPicture);
          if (folder.getKind() == 19) {
            folderHolder.folderPicture.setImageResource(R.drawable.object_folder_dir);
          } else {
            folderHolder.folderPicture.setImageBitmap(null);
          }
        } else {
          // The view is bound to the ref first, and the stale bitmap from the recycled row is
          // cleared. Only then is the updater registered with the store, so whatever it delivers
          // for this ref goes to this view.
          bitmapLoader.bindView(folderHolder.folderPicture, objectRef);
          folderHolder.folderPicture.setImageBitmap(null);
          thumbnailLoader.addListener(objectRef, bitmapLoader);
        }
        // in the free version some folders are randomly locked
        final boolean locked;
        // && binds tighter than ||. Kind 18 is always eligible, and kind 19 is eligible unless its
        // name is "..". An eligible row locks when nextInt(3) returns 0, which is one roll in
        // three. Because the roll repeats on each bind, a row can change between locked and
        // unlocked when it scrolls back into view.
        if (!isPro && (folder.getKind() == 18 || folder.getKind() == 19 && !folder.getName().equals(".."))
            && random.nextInt(3) == 0) {
          locked = true;
          folderHolder.folderPicture.setAlpha(0.3f);
          folderHolder.proIcon.setVisibility(View.VISIBLE);
        } else {
          locked = false;
          folderHolder.folderPicture.setAlpha(1.0f);
          folderHolder.proIcon.setVisibility(View.GONE);
        }
        folderHolder.folderName.setText(folder.getName());
        folderHolder.folderSize.setText(Integer.toString(folder.getItemCount()));
        // Item count minus unread count. For example, 10 items with 7 unread shows 3. At zero or
        // below the view is removed from layout.
        int nonGeoPhotos = folder.getItemCount() - folder.getUnreadCount();
        if (nonGeoPhotos > 0) {
          folderHolder.nonGeoPhotos.setVisibility(View.VISIBLE);
          folderHolder.nonGeoPhotos.setText(Integer.toString(folder.getItemCount() - folder.getUnreadCount()));
        } else {
          folderHolder.nonGeoPhotos.setVisibility(View.GONE);
        }
        // The listeners capture this bind's locked flag and position. A new pair replaces them on
        // each bind, so a recycled view never keeps the previous row's behavior.
        folderHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (locked) {
              DialogFragment newFragment = InAppProductsDialog.newInstance();
              newFragment.setCancelable(false);
              newFragment.show(activity.getFragmentManager(), "Purchase Dialog");
            } else {
              // Reads folders at click time, so after setFolders the position refers to the new
              // list.
              clickListener.onFolderClick(activity, folders.get(position));
            }
          }
        });
        folderHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            if (locked) {
              DialogFragment newFragment = InAppProductsDialog.newInstance();
              newFragment.setCancelable(false);
              newFragment.show(activity.getFragmentManager(), "Purchase Dialog");
            } else {
              // Returns true in both branches, so the long press is consumed and no click follows
              // it.
              clickListener.onFolderLongClick(activity, thumbnailLoader, folders.get(position), v);
            }
            return true;
          }
        });
        break;
      }
    }
  }

  /**
   * A single view type; onCreateViewHolder ignores viewType as a result.
   */
  @Override
  public int getItemViewType(int position) {
    return 1;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      // Every row uses the same layout. The picture's height is set to the adapter's
      // thumbnailHeight before the holder is built, so all thumbnails share one height.
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_group_pro_ads, viewGroup, false);
      view.findViewById(R.id.folder_picture).getLayoutParams().height = thumbnailHeight;
      return new FolderViewHolder(view);
  }

  /**
   * Looks up each child view once when the holder is created, so binding never searches the layout
   * again.
   */
  static class FolderViewHolder
      extends RecyclerView.ViewHolder {
      /**
       * Hides the superclass's public itemView field; the constructor sets it to the same view.
       */
      final View itemView;
    final ImageView folderPicture;
    final TextView folderName;
    final TextView folderSize;
    final TextView nonGeoPhotos;
    final ImageView nasIcon;
    final ImageView safIcon;
    final ImageView dropboxIcon;
    final ImageView googleDriveIcon;
    final ImageView oneDriveIcon;
    final ImageView ftpIcon;
    final ImageView proIcon;

    FolderViewHolder(View itemView) {
      super(itemView);
      this.itemView = itemView;
      folderPicture = (ImageView) this.itemView.findViewById(R.id.folder_picture);
      folderName = (TextView) this.itemView.findViewById(R.id.folder_name);
      folderSize = (TextView) this.itemView.findViewById(R.id.folder_size);
      nonGeoPhotos = (TextView) this.itemView.findViewById(R.id.folder_non_geo_photos);
      nasIcon = (ImageView) this.itemView.findViewById(R.id.nas);
      safIcon = (ImageView) this.itemView.findViewById(R.id.saf);
      dropboxIcon = (ImageView) this.itemView.findViewById(R.id.dropbox);
      googleDriveIcon = (ImageView) this.itemView.findViewById(R.id.google_drive);
      oneDriveIcon = (ImageView) this.itemView.findViewById(R.id.one_drive);
      ftpIcon = (ImageView) this.itemView.findViewById(R.id.ftp);
      proIcon = (ImageView) this.itemView.findViewById(R.id.pro);
    }
  }

}
