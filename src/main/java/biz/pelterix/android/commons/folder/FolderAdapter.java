/*
 * Shows a list of FolderInfo entries in a RecyclerView, with one inflated row per entry holding a
 * picture, name, item count, a second count and at most one storage icon. The icon is chosen from
 * the prefix of the folder's payload string. setFolders swaps the whole list and rebinds every
 * row. A row whose folder has a first item binds its picture view to a single shared
 * ThumbnailUpdater, built on the handler given at construction, and registers that updater with
 * the FolderStore for that item. Taps and long presses go to the FolderActionListener with the
 * entry at the row's bound position.
 */
package biz.pelterix.android.commons.folder;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.objects.ThumbnailUpdater;
import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.storage.model.ObjectRef;

import java.util.List;

class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds a row's child views, which are looked up once when the row is inflated so that binding
     * does not search the view tree again.
     */
    static class FolderViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final ImageView picture;
        final TextView name;
        final TextView size;
        final TextView nonGeoPhotos;
        final ImageView nasIcon;
        final ImageView safIcon;
        final ImageView dropboxIcon;
        final ImageView googleDriveIcon;
        final ImageView oneDriveIcon;
        final ImageView ftpIcon;

        FolderViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            picture = (ImageView)this.itemView.findViewById(R.id.folder_picture);
            name = (TextView)this.itemView.findViewById(R.id.folder_name);
            size = (TextView)this.itemView.findViewById(R.id.folder_size);
            nonGeoPhotos = (TextView)this.itemView.findViewById(R.id.folder_non_geo_photos);
            nasIcon = (ImageView)this.itemView.findViewById(R.id.nas);
            safIcon = (ImageView)this.itemView.findViewById(R.id.saf);
            dropboxIcon = (ImageView)this.itemView.findViewById(R.id.dropbox);
            googleDriveIcon = (ImageView)this.itemView.findViewById(R.id.google_drive);
            oneDriveIcon = (ImageView)this.itemView.findViewById(R.id.one_drive);
            ftpIcon = (ImageView)this.itemView.findViewById(R.id.ftp);
        }
    }

    private final Activity activity;
    /**
     * Replaced as a whole by setFolders; read by position during binding and again when a click
     * fires.
     */
    private List<FolderInfo> folders;
    /**
     * One updater shared by every row; bindView and unbindView tie a row's picture view to a
     * thumbnail or release it.
     */
    private final ThumbnailUpdater thumbnailUpdater;
    private final FolderStore folderStore;
    private final FolderActionListener listener;
    /**
     * Height in pixels given to the picture view of each new row in onCreateViewHolder.
     */
    private final int pictureHeight;

    public FolderAdapter(Activity activity, Handler handler, FolderStore folderStore, List<FolderInfo> folders, int 
        pictureHeight, FolderActionListener listener) {
        this.activity = activity;
        this.folderStore = folderStore;
        this.folders = folders;
        this.pictureHeight = pictureHeight;
        this.listener = listener;
        // Built here from the handler, so every row in this adapter works through the same
        // updater.
        thumbnailUpdater = new ThumbnailUpdater(handler);
    }

    public void setFolders(List<FolderInfo> folders) {
        this.folders = folders;
        // Full refresh: nothing is diffed, so every visible row is rebound against the new list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Single view type; onBindViewHolder only handles this value, so returning anything else
        // would leave rows unbound.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder untypedHolder, final int position) {
        switch (untypedHolder.getItemViewType()) {
            case 1:
                FolderViewHolder holder = (FolderViewHolder)untypedHolder;
                FolderInfo folder = folders.get(position);
                // May be null; the thumbnail branch below handles that case by unbinding and
                // clearing the picture.
                ObjectRef thumbnail = folder.getFirstItem();
                // Kind 19 hides the count but keeps its space, because INVISIBLE still takes part
                // in layout.
                if (folder.getKind() == 19) {
                    holder.size.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.size.setVisibility(View.VISIBLE);
                }
                // Only kinds 1 and 19 that have a payload can show a storage icon; every other
                // case hides all six.
                if (folder == null || folder.getKind() != 1 && folder.getKind() != 19) {
                    holder.nasIcon.setVisibility(View.INVISIBLE);
                    holder.safIcon.setVisibility(View.INVISIBLE);
                    holder.dropboxIcon.setVisibility(View.INVISIBLE);
                    holder.googleDriveIcon.setVisibility(View.INVISIBLE);
                    holder.oneDriveIcon.setVisibility(View.INVISIBLE);
                    holder.ftpIcon.setVisibility(View.INVISIBLE);
                }
                else if (folder.getPayload() == null) {
                    holder.nasIcon.setVisibility(View.INVISIBLE);
                    holder.safIcon.setVisibility(View.INVISIBLE);
                    holder.dropboxIcon.setVisibility(View.INVISIBLE);
                    holder.googleDriveIcon.setVisibility(View.INVISIBLE);
                    holder.oneDriveIcon.setVisibility(View.INVISIBLE);
                    holder.ftpIcon.setVisibility(View.INVISIBLE);
                }
                else {
                    String payload = (String) folder.getPayload();
                    if (payload.startsWith("content")) {
                        holder.nasIcon.setVisibility(View.INVISIBLE);
                        holder.safIcon.setVisibility(View.VISIBLE);
                        holder.dropboxIcon.setVisibility(View.INVISIBLE);
                        holder.googleDriveIcon.setVisibility(View.INVISIBLE);
                        holder.oneDriveIcon.setVisibility(View.INVISIBLE);
                        holder.ftpIcon.setVisibility(View.INVISIBLE);
                    }
                    else if (payload.startsWith("smb")) {
                        holder.nasIcon.setVisibility(View.VISIBLE);
                        holder.safIcon.setVisibility(View.INVISIBLE);
                        holder.dropboxIcon.setVisibility(View.INVISIBLE);
                        holder.googleDriveIcon.setVisibility(View.INVISIBLE);
                        holder.oneDriveIcon.setVisibility(View.INVISIBLE);
                        holder.ftpIcon.setVisibility(View.INVISIBLE);
                    }
                    else if (payload.startsWith("dbx")) {
                        holder.nasIcon.setVisibility(View.INVISIBLE);
                        holder.safIcon.setVisibility(View.INVISIBLE);
                        holder.dropboxIcon.setVisibility(View.VISIBLE);
                        holder.googleDriveIcon.setVisibility(View.INVISIBLE);
                        holder.oneDriveIcon.setVisibility(View.INVISIBLE);
                        holder.ftpIcon.setVisibility(View.INVISIBLE);
                    }
                    else if (payload.startsWith("gdrive")) {
                        holder.nasIcon.setVisibility(View.INVISIBLE);
                        holder.safIcon.setVisibility(View.INVISIBLE);
                        holder.dropboxIcon.setVisibility(View.INVISIBLE);
                        holder.googleDriveIcon.setVisibility(View.VISIBLE);
                        holder.oneDriveIcon.setVisibility(View.INVISIBLE);
                        holder.ftpIcon.setVisibility(View.INVISIBLE);
                    }
                    else if (payload.startsWith("onedrv")) {
                        holder.nasIcon.setVisibility(View.INVISIBLE);
                        holder.safIcon.setVisibility(View.INVISIBLE);
                        holder.dropboxIcon.setVisibility(View.INVISIBLE);
                        holder.googleDriveIcon.setVisibility(View.INVISIBLE);
                        holder.oneDriveIcon.setVisibility(View.VISIBLE);
                        holder.ftpIcon.setVisibility(View.INVISIBLE);
                    }
                    else if (payload.startsWith("ftp")) {
                        holder.nasIcon.setVisibility(View.INVISIBLE);
                        holder.safIcon.setVisibility(View.INVISIBLE);
                        holder.dropboxIcon.setVisibility(View.INVISIBLE);
                        holder.googleDriveIcon.setVisibility(View.INVISIBLE);
                        holder.oneDriveIcon.setVisibility(View.INVISIBLE);
                        holder.ftpIcon.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.nasIcon.setVisibility(View.INVISIBLE);
                        holder.safIcon.setVisibility(View.INVISIBLE);
                        holder.dropboxIcon.setVisibility(View.INVISIBLE);
                        holder.googleDriveIcon.setVisibility(View.INVISIBLE);
                        holder.oneDriveIcon.setVisibility(View.INVISIBLE);
                        holder.ftpIcon.setVisibility(View.INVISIBLE);
                    }
                }
                // The picture view is unbound from the updater before its image is set, because a
                // recycled row may still be bound from the folder it showed earlier; kind 19 gets
                // the folder drawable and other kinds get an empty image.
                if (thumbnail == null) {
                    thumbnailUpdater.unbindView(holder.picture);
                    if (folder.getKind() == 19) {
                        holder.picture.setImageResource(R.drawable.object_folder_dir);
                    }
                    else {
                        holder.picture.setImageBitmap(null);
                    }
                }
                else {
                    // The view is bound to this thumbnail and its old image is cleared; the
                    // updater is registered with the store for this item on every bind.
                    thumbnailUpdater.bindView(holder.picture, thumbnail);
                    holder.picture.setImageBitmap(null);
                    folderStore.addListener(thumbnail, thumbnailUpdater);
                }
                holder.name.setText(folder.getName());
                holder.size.setText(Integer.toString(folder.getItemCount()));
                // Second badge: the item count minus the unread count, e.g. 12 items with 9 unread
                // shows 3; zero or less removes the badge from layout with GONE.
                int nonGeoPhotos = folder.getItemCount() - folder.getUnreadCount();
                if (nonGeoPhotos > 0) {
                    holder.nonGeoPhotos.setVisibility(View.VISIBLE);
                    holder.nonGeoPhotos.setText(Integer.toString(nonGeoPhotos));
                }
                else {
                    holder.nonGeoPhotos.setVisibility(View.GONE);
                }
                // Listeners are replaced on each bind. They look up the entry by the bound
                // position when the event fires, in whatever list is held at that moment.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onFolderClick(activity, folders.get(position));
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        listener.onFolderLongClick(activity, folderStore, folders.get(position), view);
                        // Returning true consumes the long press, so no plain click follows it.
                        return true;
                    }
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching so that the RecyclerView adds the row itself; the parent is
        // passed so that the layout's root parameters are applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_group, parent, false);
        // Set before the holder is built, so every row's picture view has the configured height.
        view.findViewById(R.id.folder_picture).getLayoutParams().height = pictureHeight;
        return new FolderViewHolder(view);
    }
}
