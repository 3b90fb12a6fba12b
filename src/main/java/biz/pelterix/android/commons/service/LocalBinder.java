package biz.pelterix.android.commons.service;

import android.os.Binder;

import biz.pelterix.api.FolderSelector;

/**
 * This class gives clients bound to a service access to the service instance.
 */
public class LocalBinder extends Binder {

    /**
     * Clients receive this same instance directly, which works only for clients in the service's
     * own process.
     */
    private final FolderSelector scanService;

    /**
     * @param service the scan service instance that will be provided to clients.
     */
    LocalBinder(FolderSelector service) {
        scanService = service;
    }

    public FolderSelector getScanService() {
        return scanService;
    }
}
