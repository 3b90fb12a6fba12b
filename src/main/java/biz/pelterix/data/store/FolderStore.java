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

/**
 * FolderPickerActivity casts the store it gets to ObjectStore, so a store used there must be both.
 */
public interface FolderStore extends Repository {

  ObjectCursor queryByKey(ObjectRef key);

  ObjectCursor queryByCriteria(FolderInfo parentFolder);

  ObjectCursor queryMissingLocation(int position);

  List<FolderInfo> loadFolders(int navigationLevel, boolean alert);

  /**
   * MonthAdapter registers its ThumbnailUpdater here for the first item of each day it shows.
   */
  void addListener(ObjectRef object, ChangeListener listener);

  Object getPreview(ObjectRef object, boolean alert);

  void resetChangeCount();

  ObjectCursor queryByNode(ObjectId key);

  void updateLocationNames(ObjectId id, ShortId kind, String title, String payload);

  void refresh();

  ObjectCursor queryMatchingWithOptions(FolderInfo folderInfo, boolean alert);

  ObjectCursor queryObjects(FolderInfo folderInfo, boolean alert);

  FolderInfo allObjectsFolder(boolean alert);

  boolean storePhotoRecord(ObjectId id, String contentType, String title, Date capturedAt, boolean geotagged, GeoPoint location);

  boolean storeVideoRecord(ObjectId id, String contentType, String title, Date capturedAt, boolean geotagged, GeoPoint location);

  int getCount();

  int getObjectCount();

  FolderInfo getCurrent();
}
