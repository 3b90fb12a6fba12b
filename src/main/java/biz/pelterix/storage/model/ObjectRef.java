/*
 * Pairs a node id with an object id as a composite key, hashed and compared on both parts. Being
 * Serializable, it can travel inside serialized folders and their item lists.
 */
package biz.pelterix.storage.model;

import java.io.Serializable;

import biz.pelterix.scan.ObjectId;

/**
 * Key of a stored object: the id of its node and its id within the node.
 */
public final class ObjectRef implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ObjectId objectId;

	private final ShortId itemId;

	public ObjectRef(ObjectId objectId, ShortId itemId) {
		this.objectId = objectId;
		this.itemId = itemId;
	}

	/**
	 * The node id.
	 */
	public ObjectId getObjectId() {
		return objectId;
	}

	/**
	 * The id of the object within the node.
	 */
	public ShortId getItemId() {
		return itemId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ObjectRef)) {
			return false;
		}
		ObjectRef other = (ObjectRef) o;
		// Both parts must be non-null, or equals and hashCode throw NullPointerException.
		return objectId.equals(other.objectId) && itemId.equals(other.itemId);
	}

	@Override
	public int hashCode() {
		return 31 * objectId.hashCode() + itemId.hashCode();
	}

	@Override
	public String toString() {
		// Example: node 00000102 with object 0000000000000001 gives 00000102/0000000000000001.
		return objectId.asText() + "/" + itemId.asText();
	}
}
