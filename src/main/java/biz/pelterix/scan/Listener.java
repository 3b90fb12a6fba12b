/*
 * The two ids passed to each callback together form the same key as ObjectRef.
 */
package biz.pelterix.scan;

import biz.pelterix.storage.model.ShortId;

/**
 * Told when the store has added or changed an object of a node.
 */
public interface Listener {

	void onAdded(ObjectId node, ShortId object);

	void onUpdated(ObjectId node, ShortId object);
}
