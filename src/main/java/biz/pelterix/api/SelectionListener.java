/*
 * Scan events. onRefresh makes FolderPickerActivity reload its folder list.
 */
package biz.pelterix.api;

public interface SelectionListener {
  void onRefresh();

  void onDismiss();
}
