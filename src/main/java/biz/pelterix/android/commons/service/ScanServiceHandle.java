package biz.pelterix.android.commons.service;

import biz.pelterix.scan.ObjectId;
import biz.pelterix.scan.StoreHandle;

/**
 * This class holds an {@link ObjectId} and exposes it as a {@link StoreHandle}.
 */
public class ScanServiceHandle implements StoreHandle {

    /**
     * Only the id is held, so sync has nothing to write.
     */
    private ObjectId nodeId;

    public ScanServiceHandle(ObjectId nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public void sync() {
        // Do nothing
    }

    @Override
    public ObjectId getObjectId() {
        return nodeId;
    }
}
