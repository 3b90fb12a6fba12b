/*
 * Takes a single removal keyed by ObjectRef, so both the node id and the object id must be known.
 */
package biz.pelterix.scan;

import biz.pelterix.storage.model.ObjectRef;

/**
 * The scanner's side of the media index: FolderStore extends it. Removing an object also drops its
 * preview and its entries in the folders table.
 */
public interface Repository {

  void removeObject(ObjectRef object);
}
