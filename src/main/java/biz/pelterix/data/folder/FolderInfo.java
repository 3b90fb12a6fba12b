/*
 * Gives a view of a folder in which only the name can change. Which getters carry data depends on
 * getKind, so a caller checks the kind before reading the payload, the item list, the previews or
 * the thumbnail.
 */
package biz.pelterix.data.folder;

import java.io.Serializable;
import java.util.List;

import biz.pelterix.scan.ObjectId;
import biz.pelterix.storage.model.ObjectRef;
import biz.pelterix.storage.model.ShortId;

/**
 * A folder of stored objects, as listed by the store and shown by the folder screens.
 * <p>
 * The kind tells what the payload is: 0 all objects, 1 a path or gdrive folder (String), 2 and 3
 * a place or country selection (String), 5 a list of objects (getItems), 6 a node and object ids
 * (getThumbnail, getPreviews), 7 recent (String age in ms), 14 to 17 day, week, month and year
 * (Date), 18 nearby (GeoCircle), 19 a browsable directory (String), 20 a time range (CacheKey).
 * Implemented by ParcelableObjectFolder, which is also Parcelable and Serializable.
 */
public interface FolderInfo {

	String getName();

	/**
	 * This is the only mutator; renaming changes the order ItemComparator gives and the name
	 * fallback of FolderComparator.
	 */
	void setName(String name);

	/**
	 * This is a plain int code; FolderComparator never reads it and looks only at the payload's
	 * class.
	 */
	int getKind();

	/**
	 * The value that selects the folder's objects; its type depends on the kind.
	 */
	Serializable getPayload();

	/**
	 * The number of objects in the folder.
	 */
	int getItemCount();

	/**
	 * The number of objects in the folder that have a position.
	 */
	int getUnreadCount();

	/**
	 * The object shown for the folder, or null.
	 */
	ObjectRef getFirstItem();

	List<ObjectRef> getItems();

	List<ShortId> getPreviews();

	ObjectId getThumbnail();
}
