package biz.pelterix.data.store;

import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.scan.ObjectId;
import biz.pelterix.scan.Repository;
import biz.pelterix.storage.cursor.ObjectCursor;
import biz.pelterix.storage.model.ObjectRef;
import biz.pelterix.storage.model.ShortId;

import eu.brisario.geo.model.GeoPoint;

import java.util.Date;
import java.util.List;

/**
 * FolderPickerActivity casts the store it gets to ObjectStore, so a store used there must be both.
 */
public interface FolderStore extends Repository {

  ObjectCursor getFolderOf(FolderInfo parentFolder);

  ObjectCursor getFolderAt(int position);

  List<FolderInfo> loadFolders(int navigationLevel, boolean alert);

  /**
   * MonthAdapter registers its ThumbnailUpdater here for the first item of each day it shows.
   */
  void addListener(ObjectRef object, ChangeListener listener);

  Object loadValue(ObjectRef object, boolean alert);

  void close();

  ObjectCursor getEntryForKey(ObjectId key);

  void insertEntry(ObjectId id, ShortId kind, String title, String payload);

  void refresh();

  ObjectCursor findEntry(FolderInfo folderInfo, boolean alert);

  ObjectCursor findFolder(FolderInfo folderInfo, boolean alert);

  FolderInfo getRoot(boolean alert);

  boolean insertItem(ObjectId id, String contentType, String title, Date capturedAt, boolean geotagged, GeoPoint location);

  boolean updateItem(ObjectId id, String contentType, String title, Date capturedAt, boolean geotagged, GeoPoint location);

  int getCount();

  int getDepth();

  FolderInfo getCurrent();
}
