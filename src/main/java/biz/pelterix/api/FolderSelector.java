package biz.pelterix.api;

import biz.pelterix.data.store.FolderStore;

import eu.brisario.commons.geo.GeoPoint;

import java.io.File;
import java.io.IOException;

/**
 * Operations a folder picker drives; setCallback registers the SelectionListener that receives its
 * events.
 */
public interface FolderSelector {
  void select(int index);

  void setCallback(SelectionListener listener);

  void pasteFile(File directory) throws IOException;

  void openPath(String path) throws IOException;

  void createFolder(String name) throws IOException;

  FolderStore getFolderStore();

  GeoPoint getCurrentLocation();

  boolean hasSelection();
}
