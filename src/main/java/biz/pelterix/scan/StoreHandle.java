package biz.pelterix.scan;

/**
 * The node (this device) whose objects a scanning service stores.
 */
public interface StoreHandle {

	/**
	 * Writes whatever the handle keeps.
	 */
	void sync();

	/**
	 * The id of the node.
	 */
	ObjectId getObjectId();
}
