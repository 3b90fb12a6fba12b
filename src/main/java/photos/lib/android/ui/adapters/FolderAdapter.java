package photos.lib.android.ui.adapters;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.objects.ThumbnailUpdater;
import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.storage.model.ObjectRef;

import java.util.List;

/**
 * Folder cards for a GridView: picture, name, item count and the count of items without a
 * position. Pictures arrive asynchronously through a ThumbnailUpdater registered with the store.
 */
public class FolderAdapter extends BaseAdapter {

	private final Activity activity;
	private final FolderStore folderStore;
	private List<FolderInfo> folders;
	private final ThumbnailUpdater thumbnailUpdater;

	public FolderAdapter(Activity activity, Handler handler, FolderStore folderStore, List<FolderInfo> folders) {
		this.activity = activity;
		this.folderStore = folderStore;
		this.folders = folders;
		thumbnailUpdater = new ThumbnailUpdater(handler);
	}

	/**
	 * Replaces the list and redraws the grid, which keeps its scroll position.
	 */
	public void setFolders(List<FolderInfo> folders) {
		this.folders = folders;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(R.layout.view_group, parent, false);
		FolderInfo folder = folders.get(position);
		ImageView picture = (ImageView) view.findViewById(R.id.folder_picture);
		ObjectRef thumbnail = folder.getFirstItem();
		// A reused view is rebound first, so a late picture of its previous folder is not shown.
		if (thumbnail == null) {
			thumbnailUpdater.unbindView(picture);
			picture.setImageBitmap(null);
		} else {
			thumbnailUpdater.bindView(picture, thumbnail);
			picture.setImageBitmap(null);
			folderStore.addListener(thumbnail, thumbnailUpdater);
		}
		((TextView) view.findViewById(R.id.folder_name)).setText(folder.getName());
		((TextView) view.findViewById(R.id.folder_size)).setText(Integer.toString(folder.getItemCount()));
		TextView nonGeoPhotos = (TextView) view.findViewById(R.id.folder_non_geo_photos);
		int count = folder.getItemCount() - folder.getUnreadCount();
		nonGeoPhotos.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		nonGeoPhotos.setText(Integer.toString(count));
		return view;
	}
}
