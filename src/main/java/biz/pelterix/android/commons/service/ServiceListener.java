package biz.pelterix.android.commons.service;

import biz.pelterix.api.FolderSelector;

/**
 * @see ServiceBoundActivity
 *
 * Defines a listener, which is notified when the service is ready to be used.
 */
public interface ServiceListener {

    /**
     * Receives a notification when the underlying service is available.
     *
     * @param service the service, which is available.
     */
    public void onConnected(FolderSelector service);
}
