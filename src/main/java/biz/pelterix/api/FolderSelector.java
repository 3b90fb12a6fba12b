package biz.pelterix.api;

import biz.pelterix.data.store.FolderStore;

import eu.brisario.commons.geo.GeoPoint;

import java.io.File;
import java.io.IOException;

/**
 * The scan service's operations; addScanListener registers the SelectionListener that receives its
 * events.
 */
public interface FolderSelector {
  void requestScan(int source);

  void addScanListener(SelectionListener listener);

  void scanImageFile(File imageFile) throws IOException;

  void importImage(String uri) throws IOException;

  void importVideo(String uri) throws IOException;

  FolderStore getFolderStore();

  GeoPoint getCurrentLocation();

  boolean isScanning();
}
