/*
 * Keeps one collection of objects for each ObjectId.
 */
package biz.pelterix.data.store;

import biz.pelterix.scan.ObjectId;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FolderCache {

  private final Map<ObjectId, Collection<Object>> entries = new HashMap<>();

}
