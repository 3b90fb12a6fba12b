package biz.pelterix.api;

import biz.pelterix.data.store.FolderStore;

import eu.brisario.geo.model.GeoPoint;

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

  void openPath(String path);

  void createFolder(String name) throws IOException;

  FolderStore getFolderStore();

  GeoPoint getSettings();

  boolean hasSelection();
}
