package biz.pelterix.android.commons.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import biz.pelterix.api.FolderSelector;

/**
 * Handles binding to a service without assuming the dependent object (like an Activity) is a service handler itself, which is the case with the {@link ServiceBoundActivity}.
 */
public class ServiceConnector implements ServiceConnection {

    private ServiceListener listener;
    private FolderSelector scanService = null;

    public ServiceConnector(ServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Assumes the bound service returns a LocalBinder; any other binder throws
        // ClassCastException.
        LocalBinder binder = (LocalBinder) service;
        scanService = binder.getScanService();
        // Called on every connection, including reconnections.
        listener.onConnected(scanService);
    }

    /**
     * Releases the reference provided by {@link #onServiceConnected(ComponentName, IBinder)}.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The listener is not told about the disconnect; getScanService returns null until the
        // service reconnects.
        scanService = null;
    }

    /**
     * Retrieve the service held by this connection
     *
     * @return the service, which may be null.
     */
    public FolderSelector getScanService() {
        return scanService;
    }
}
