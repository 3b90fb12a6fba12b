/*
 * Exposes the shared record cursor to the gallery view as an ImageSource. A list position becomes
 * an item key, and the key becomes a URI, a preview bitmap or a media-type code. Each position
 * lookup acquires the CursorHolder, reads the cursor and releases the holder again, while per-item
 * details come from a fresh single-row query on the FolderStore keyed by that item.
 */
package biz.pelterix.android.commons.gallery;

import android.graphics.Bitmap;
import android.net.Uri;

import biz.pelterix.android.commons.cache.CursorHolder;
import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.storage.model.ObjectRef;

import eu.brisario.android.commons.image.ImageSource;

class GalleryCursorAdapter implements ImageSource {

	private final CursorHolder cursorHolder;
	private final FolderStore folderStore;

	GalleryCursorAdapter(CursorHolder cursorHolder, FolderStore folderStore) {
		this.cursorHolder = cursorHolder;
		this.folderStore = folderStore;
	}

	@Override
	public int getCount() {
		int result;
		// A missing or closed cursor counts as zero items, so the view shows nothing instead of
		// failing; the holder is released on both paths.
		RecordCursor cursor = cursorHolder.acquire();
		if (cursor == null || cursor.isClosed()) {
			result = 0;
		} else {
			result = cursor.getCount();
		}
		cursorHolder.release();
		return result;
	}

	ObjectRef getItem(int position) {
		ObjectRef result;
		RecordCursor cursor = cursorHolder.acquire();
		// Null is returned when the cursor is gone or closed, or when moveToPosition fails for an
		// out-of-range position.
		if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
			result = null;
		} else {
			result = cursor.getItemKey();
		}
		cursorHolder.release();
		return result;
	}

	@Override
	public Uri getUri(int position) {
		Uri result = null;
		ObjectRef objectRef = getItem(position);
		if (objectRef != null) {
			// The record's data bytes hold the item's URI as text, decoded with the platform
			// default charset.
			RecordCursor cursor = (RecordCursor) folderStore.queryByKey(objectRef);
			byte[] data = null;
			if (cursor.moveToFirst()) {
				data = cursor.getData();
			}
			// The query cursor is closed before parsing, including when no row matched.
			cursor.close();
			if (data != null) {
				result = Uri.parse(new String(data));
			}
		}
		return result;
	}

	@Override
	public Bitmap getBitmap(int position) {
		ObjectRef objectRef = getItem(position);
		if (objectRef == null) {
			return null;
		}
		return (Bitmap) folderStore.getPreview(objectRef, false);
	}

	@Override
	public Integer getMediaType(int position) {
		Integer mediaType = null;
		ObjectRef objectRef = getItem(position);
		if (objectRef != null) {
			RecordCursor cursor = (RecordCursor) folderStore.queryByKey(objectRef);
			if (cursor.moveToFirst()) {
				int descriptionType = cursor.getDescriptionType();
				// Description type 3 gives 1 and type 5 gives 2, and any other type gives 0; null
				// is returned only when the item or its row is missing.
				switch (descriptionType) {
				case 3:
					mediaType = 1;
					break;
				case 5:
					mediaType = 2;
					break;
				default:
					mediaType = 0;
				}
			}
			cursor.close();
		}
		return mediaType;
	}
}
