package biz.pelterix.android.commons.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import biz.pelterix.api.FolderSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * This abstract class implements support for communication with a bound service.<br/>
 * <br/>
 * Use the {@link #getScanService()} method to get the service reference, which is null until the service is bound.
 * Implement the {@link #onServiceReady()} call back to be notified when the reference is ready.
 *
 * @param <S> the bound service class
 */
public abstract class ServiceBoundActivity<S> extends Activity implements ServiceConnection {

    private FolderSelector scanService = null;
    private final Class<S> serviceClass;
    /**
     * When false, the subclass must call bindScanService itself.
     */
    private final boolean autoBind;
    private final List<ServiceListener> listeners = new ArrayList<ServiceListener>();
    private boolean bound = false;

    /**
     * @param serviceClass the class of the service
     */
    public ServiceBoundActivity(Class<S> serviceClass) {
        this.serviceClass = serviceClass;
        autoBind = true;
    }

    /**
     * @param serviceClass the class of the service
     * @param autoBind whether to automatically bind the service when this activity is created.<br/>
     * If <code>autoBind</code> is <code>false</code> then {@link #bindScanService()} can be called to bind the service manually.
     */
    public ServiceBoundActivity(Class<S> serviceClass, boolean autoBind) {
        this.serviceClass = serviceClass;
        this.autoBind = autoBind;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (autoBind) {
            bindScanService();
        }
    }

    protected void bindScanService() {
        Intent intent = new Intent(this, serviceClass);
        // The service is started as well as bound, so it keeps running after this activity
        // unbinds.
        startService(intent);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whenever bindScanService bound, also after a disconnect or before the connection
        // arrives.
        if (bound) {
            unbindService(this);
        }
    }

    /**
     * Handles <code>service</code> and notifies you via {@link #onServiceReady()}.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Assumes the service returns a LocalBinder from the same process; any other binder throws
        // ClassCastException.
        LocalBinder binder = (LocalBinder) service;
        scanService = binder.getScanService();
        // Listeners are told before onServiceReady. Both run again on every reconnection.
        for (ServiceListener listener : listeners) {
            listener.onConnected(scanService);
        }
        onServiceReady();
    }

    /**
     * Releases the reference provided by {@link #onServiceConnected(android.content.ComponentName, android.os.IBinder)}.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // getScanService returns null from now until the service connects again.
        scanService = null;
    }

    /**
     * Retrieve the service held by this activity
     *
     * @return the service, which may be null.
     */
    public FolderSelector getScanService() {
        return scanService;
    }

    /**
     * Called once the service is connected, to finish initializing the activity.
     */
    protected abstract void onServiceReady();
}
