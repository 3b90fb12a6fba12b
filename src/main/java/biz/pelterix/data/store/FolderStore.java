/*
 * A Repository that adds cursor queries (by key, folder, node, options and missing location),
 * folder listings, previews, change counts and storage of photo and video records.
 */
package biz.pelterix.data.store;

import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.scan.ObjectId;
import biz.pelterix.scan.Repository;
import biz.pelterix.storage.cursor.ObjectCursor;
import biz.pelterix.storage.model.ObjectRef;
import biz.pelterix.storage.model.ShortId;

import eu.brisario.commons.geo.GeoPoint;

import java.util.Date;
import java.util.List;

public interface FolderStore extends Repository {

  ObjectCursor queryByKey(ObjectRef key);

  ObjectCursor queryByCriteria(FolderInfo folder);

  ObjectCursor queryMissingLocation(int maxRows);

  List<FolderInfo> loadFolders(int mode, boolean markersOnly);

  /**
   * MonthAdapter calls this each time it binds a day that has a first item, passing its
   * ThumbnailUpdater.
   */
  void addListener(ObjectRef object, ChangeListener listener);

  /**
   * The force flag is passed through unchanged. Its meaning is not defined here.
   */
  Object getPreview(ObjectRef object, boolean force);

  void resetChangeCount();

  ObjectCursor queryByNode(ObjectId nodeId);

  void updateLocationNames(ObjectId nodeId, ShortId objectId, String place, String country);

  void stopPreviewLoader();

  ObjectCursor queryMatchingWithOptions(FolderInfo folderInfo, boolean ownMarkersOnly);

  ObjectCursor queryObjects(FolderInfo folderInfo, boolean filterMode);

  FolderInfo allObjectsFolder(boolean markersOnly);

  boolean storePhotoRecord(ObjectId nodeId, String dataUri, String title, Date capturedAt, boolean hasTime, GeoPoint location);

  boolean storeVideoRecord(ObjectId nodeId, String dataUri, String title, Date capturedAt, boolean hasTime, GeoPoint location);

  int getChangeCount();

  int getObjectCount();

  FolderInfo videosFolder();
}
