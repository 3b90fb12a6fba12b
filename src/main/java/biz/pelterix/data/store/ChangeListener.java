/*
 * Listener passed to FolderStore.addListener. It receives a key and the changed object.
 */
package biz.pelterix.data.store;

import biz.pelterix.storage.model.ObjectRef;

public interface ChangeListener {
  void onChanged(ObjectRef key, Object changedObject);
}
