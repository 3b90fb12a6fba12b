/*
 * Runs a background media scan service. Start commands and requestScan put source ids on a queue,
 * and one long-lived scanner thread takes them one at a time and hands each source's root URIs to
 * the MediaScanner. Subclasses supply the folder store, the platform handle and whether progress
 * is shown, and initialize must build these before any scan, stop or import. After each processed
 * request the thread tells weakly held listeners to refresh and, unless a pass is already running,
 * starts a thread that reverse-geocodes records lacking place names and then tells listeners to
 * dismiss. Request and finish times are shared between the start path and the scanner thread to
 * throttle periodic rescans.
 */
package biz.pelterix.android.commons.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.storage.DropboxStore;
import biz.pelterix.android.commons.storage.DriveStore;
import biz.pelterix.android.commons.storage.MediaScanner;
import biz.pelterix.android.commons.storage.NetworkDriveStore;
import biz.pelterix.android.commons.storage.ScanPaths;
import biz.pelterix.android.commons.storage.SourceCallbacks;
import biz.pelterix.api.FolderSelector;
import biz.pelterix.api.SelectionListener;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.scan.StoreHandle;

import eu.brisario.commons.geo.GeoPoint;
import eu.brisario.android.commons.ftp.FtpServers;
import eu.brisario.android.commons.location.LocationUtils;
import eu.brisario.android.commons.storage.DropboxUris;
import eu.brisario.android.commons.storage.GoogleDriveUris;
import eu.brisario.android.commons.util.FtpHelper;
import eu.brisario.android.commons.util.SmbHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ScannerService extends Service implements FolderSelector
{
    /**
     * Also used as the name of the SharedPreferences file that receives each source's scan start
     * time, which is separate from the file geocodeMissingLocations uses for its quota.
     */
    private final static String TAG = "UniversalReacherService";

    /**
     * Request ids placed on the queue. ALL matches every source switch in the scan loop, and each
     * other id selects one source. These ids are unrelated to the constructor's mode, of which
     * only 1 and 2 produce a scanner.
     */
    public final static int ALL = 3;
    public final static int DISK = 5;
    public final static int PROVIDERS = 6;
    public final static int NETWORK = 7;
    private static final int DROPBOX = 8;
    public static final int GDRIVE = 9;
    public final static int ONEDRV = 10;
    public final static int FTP_TYPE = 11;

    /**
     * These three are built in initialize, the store before the platform and both before the
     * scanner, which needs the platform's object id and the store.
     */
    private FolderStore store;
    private MediaScanner mediaScanner;
    private StoreHandle platform = null;

    /**
     * Only read and written in onStartCommand, which Android calls on the main thread.
     */
    private boolean firstStart = true;
    /**
     * Set through getAndSet in the scan loop, so at most one geocoding thread runs at a time, and
     * cleared by that thread when it finishes.
     */
    private final AtomicBoolean geocoding = new AtomicBoolean(false);

    /**
     * Long.MIN_VALUE means never. The differences taken in onStartCommand then wrap to a large
     * negative number, which lies outside any throttle window. These are volatile because the scan
     * thread writes the scan times while the start path reads them.
     */
    private volatile long lastFileRequestTime = Long.MIN_VALUE;
    private volatile long lastContentRequestTime = Long.MIN_VALUE;
    private volatile long lastFileScanTime = Long.MIN_VALUE;
    private volatile long lastContentScanTime = Long.MIN_VALUE;
    private final int mode;
    /**
     * When true, start commands queue DISK and PROVIDERS scans, subject to the throttle windows.
     */
    private final boolean periodic;

    /**
     * Set once by stop and never cleared, so afterwards no request is accepted and the scan thread
     * ends.
     */
    private volatile boolean stopped = false;
    /**
     * True only while a dequeued request is being processed.
     */
    private volatile boolean scanning = false;
    /**
     * Also serves as the lock that guards creation of scanThread.
     */
    private final LinkedBlockingQueue<Integer> requestQueue = new LinkedBlockingQueue<Integer>();
    /**
     * Weak references let a listener that is otherwise unreachable be collected. Copy-on-write
     * lets the listener loops remove cleared entries while iterating over a snapshot.
     */
    private final List<WeakReference<SelectionListener>> listeners = new CopyOnWriteArrayList<WeakReference<SelectionListener>>();
    private Thread scanThread = null;

    public ScannerService(int mode, boolean periodic)
    {
        // Nothing else is set up here; the store, platform and scanner wait for the first
        // onStartCommand.
        this.mode = mode;
        this.periodic = periodic;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (firstStart)
        {
            try
            {
                // keeps the IOException handler valid for the compiler
                if (false) throw new IOException();
                // Must come before requestScan, because requestScan drops every request while
                // mediaScanner is null.
                initialize();
                if (periodic)
                {
                    // The first start does not record request times. Repeated requests are stopped
                    // only by requestScan's check against ids still queued.
                    requestScan(DISK);
                    requestScan(PROVIDERS);
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error starting service.", e);
            }
            firstStart = false;
        }
        else if (periodic)
        {
            // Later starts request each scan only when it is due, judged separately for disk and
            // content providers.
            boolean fileScanRequest = false;
            boolean contentScanRequest = false;
            final long currentTime = System.currentTimeMillis();
            {
                long periodRequest = currentTime - lastFileRequestTime;
                long periodScan = currentTime - lastFileScanTime;
                // A disk scan is requested only when both the last request and the last finished
                // scan lie more than five minutes (300000 ms) from now, in either direction. For
                // example, a scan that finished four minutes ago gives periodScan 240000, inside
                // the window, so nothing is queued. On the first run both times are
                // Long.MIN_VALUE, the difference wraps to a large negative value, and the request
                // goes out.
                fileScanRequest = !((periodRequest <= 300000L) && (periodRequest >= -300000L)) && !((periodScan <= 300000L) && (periodScan >= -300000L));
                // Recording the request time blocks another request within five minutes, even
                // before the scan itself finishes.
                if (fileScanRequest) lastFileRequestTime = currentTime;
            }
            if (fileScanRequest) requestScan(DISK);
            {
                long periodRequest = currentTime - lastContentRequestTime;
                long periodScan = currentTime - lastContentScanTime;
                // The same rule for content providers with a two-hour window (7200000 ms).
                // Example: a request three hours ago and a scan that never finished give 10800000
                // and a wrapped negative value, both outside, so a scan is queued.
                contentScanRequest = !((periodRequest <= 7200000L) && (periodRequest >= -7200000L)) && !((periodScan <= 7200000L) && (periodScan >= -7200000L));
                if (contentScanRequest) lastContentRequestTime = currentTime;
            }
            if (contentScanRequest) requestScan(PROVIDERS);
        }
        // START_STICKY asks the system to recreate the service after it is killed. A new instance
        // starts with firstStart true, so its initial scans run again.
        return START_STICKY;
    }

    public void initialize()
    {
        // Calling initialize again replaces the store, platform and scanner with fresh ones.
        this.store = createStore();
        this.platform = createPlatform();
        // Only modes 1 and 2 get a scanner, differing in the last constructor flag. Any other mode
        // leaves mediaScanner null, and requestScan then ignores every request.
        if (mode == 1)
        {
            this.mediaScanner = new MediaScanner(this, this.platform.getObjectId(), this.store, false, false);
        }
        else if (mode == 2)
        {
            this.mediaScanner = new MediaScanner(this, this.platform.getObjectId(), this.store, false, true);
        }
        else
        {
            this.mediaScanner = null;
        }
    }

    /**
     * Setting stopped first makes requestScan reject new requests and lets the scan thread exit on its
     * next poll, at most about one second later.
     */
    public void stop()
    {
        this.stopped = true;
        // Platform and store are dereferenced here, so initialize must have run first.
        this.platform.sync();
        this.store.stopPreviewLoader();
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // keeps the IOException handler valid for the compiler
            if (false) throw new IOException();
            // Ends the scan thread's loop when the service is destroyed.
            stop();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error stopping service.", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder constructed with this service.
        return new LocalBinder(this);
    }

    @Override
    public FolderStore getFolderStore()
    {
        // Null until initialize has run.
        return this.store;
    }

    @Override
    public GeoPoint getCurrentLocation()
    {
        GeoPoint gp = null;
        final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Null is returned when LocationUtils yields no last known location.
        final Location lastLocation = LocationUtils.getBestLastKnownLocation(lm, 60000L, 100f);
        if (lastLocation != null) gp = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
        return gp;
    }

    @Override
    public void addScanListener(SelectionListener listener)
    {
        // There is no duplicate check, so adding the same listener twice makes it get called twice
        // per refresh.
        listeners.add(new WeakReference<SelectionListener>(listener));
    }

    /**
     * A request passes through seven switch statements in a row, one per source, in the order
     * disk, content providers, SMB, FTP, Dropbox, Google Drive and OneDrive. ALL matches every
     * one, each other id matches at most one, and an id that matches none still triggers the
     * refresh and geocoding steps.
     */
    private Runnable scanLoop()
    {
        return new Runnable()
        {
            @Override
            @SuppressLint("NewApi")
            public void run()
            {
                while (!stopped)
                {
                    Integer requestId = null;
                    try
                    {
                        // The one second timeout makes the loop check stopped regularly even when
                        // no request arrives. The thread stays alive until stopped, so requestScan
                        // normally reuses it.
                        requestId = requestQueue.poll(1, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException ex)
                    {
                        // An interrupt ends the loop and the thread. Ids left in the queue stay
                        // there, and the next requestScan starts a new thread.
                        break;
                    }

                    // A request taken from the queue just as stop runs is dropped rather than
                    // scanned.
                    if (stopped) break;
                    if (requestId != null)
                    {
                        scanning = true;
                        // Only ALL passes false here. Every single-source request passes true.
                        final boolean mediaStoreOnly = requestId != ALL;
                        final SharedPreferences sp = getSharedPreferences(TAG, MODE_PRIVATE);
                        switch (requestId.intValue())
                        {
                            case ALL:
                            case DISK:
                                // Roots and ignore paths are both turned into file: URI strings,
                                // so they are compared in the same form, and the file scheme is
                                // passed as the filter set.
                                final Set<String> mediaDirsFilter = new HashSet<String>();
                                mediaDirsFilter.add("file");

                                final Set<String> mediaFolders = new HashSet<String>();
                                for (String path : ScanPaths.getScanPaths(ScannerService.this))
                                {
                                    mediaFolders.add(Uri.fromFile(new File(path)).toString());
                                }

                                final Set<String> ignoreFolders = new HashSet<String>();
                                for (String path : ScanPaths.getIgnorePaths(ScannerService.this))
                                {
                                    ignoreFolders.add(Uri.fromFile(new File(path)).toString());
                                }

                                // The start time, taken before scanning, goes to scanUris and to
                                // preferences. lastFileScanTime gets a fresh finish time, which is
                                // what onStartCommand throttles on.
                                final long fileScanStartTime = System.currentTimeMillis();
                                if (shouldShowProgress())
                                {
                                    // shouldShowProgress is asked once per source. When it is
                                    // true, onStarted and onFinished bracket the scanUris call,
                                    // and each source gives ScanNotifier its own id.
                                    SourceCallbacks callbacks = new ScanNotifier(ScannerService.this, -2023676617,
                                            getResources().getString(R.string.title_media_directories));
                                    callbacks.onStarted();
                                    mediaScanner.scanUris(mediaFolders, ignoreFolders, fileScanStartTime, mediaStoreOnly, mediaDirsFilter, callbacks);
                                    callbacks.onFinished();
                                }
                                else
                                {
                                    mediaScanner.scanUris(mediaFolders, ignoreFolders, fileScanStartTime, mediaStoreOnly, mediaDirsFilter, null);
                                }
                                sp.edit().putLong("lastFileScanStartTime", fileScanStartTime).apply();
                                lastFileScanTime = System.currentTimeMillis();
                                break;
                        }

                        switch (requestId.intValue())
                        {
                            case ALL:
                            case PROVIDERS:
                                // Below Lollipop this branch scans nothing and leaves
                                // lastContentScanTime unchanged, so the two-hour throttle then
                                // rests on request time alone.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                {
                                    final Set<String> filter = new HashSet<String>();
                                    filter.add("content");

                                    final Set<String> contentProviders = new HashSet<String>();
                                    final ContentResolver contentResolver = getContentResolver();
                                    // The roots are the URIs of all persisted permissions the app
                                    // holds. With none, an empty set is scanned.
                                    final List<UriPermission> uriList = contentResolver.getPersistedUriPermissions();
                                    for (final UriPermission up : uriList)
                                    {
                                        contentProviders.add(up.getUri().toString());
                                    }

                                    final long contentScanStartTime = System.currentTimeMillis();
                                    if (shouldShowProgress())
                                    {
                                        SourceCallbacks callbacks = new ScanNotifier(ScannerService.this, -2023676616,
                                                getResources().getString(R.string.title_media_providers));
                                        callbacks.onStarted();
                                        // Content providers, like the remote sources below, get a
                                        // fresh empty ignore set.
                                        mediaScanner.scanUris(contentProviders, new HashSet<String>(), contentScanStartTime, mediaStoreOnly, filter, callbacks);
                                        callbacks.onFinished();
                                    }
                                    else
                                    {
                                        mediaScanner.scanUris(contentProviders, new HashSet<String>(), contentScanStartTime, mediaStoreOnly, filter, null);
                                    }
                                    sp.edit().putLong("lastContentScanStartTime", contentScanStartTime).apply();
                                    lastContentScanTime = System.currentTimeMillis();
                                }
                                break;
                        }

                        switch (requestId.intValue())
                        {
                            case ALL:
                            case NETWORK:
                                final Set<String> networkSchemes = new HashSet<String>();
                                networkSchemes.add("smb");

                                final Set<String> networkDrives = new HashSet<String>();
                                // Stored drives that SmbHelper cannot parse come back null and are
                                // skipped without notice.
                                for (final String networkDrive : NetworkDriveStore.getNetworkDrives(ScannerService.this))
                                {
                                    final Uri parsedUri = SmbHelper.parseSmbUri(networkDrive);
                                    if (parsedUri != null) networkDrives.add(parsedUri.toString());
                                }

                                long smbScanStartTime = System.currentTimeMillis();
                                if (shouldShowProgress())
                                {
                                    SourceCallbacks callbacks = new ScanNotifier(ScannerService.this, -2023676615,
                                            getResources().getString(R.string.title_network_drive));
                                    callbacks.onStarted();
                                    mediaScanner.scanUris(networkDrives, new HashSet<String>(), smbScanStartTime, mediaStoreOnly, networkSchemes, callbacks);
                                    callbacks.onFinished();
                                }
                                else
                                {
                                    mediaScanner.scanUris(networkDrives, new HashSet<String>(), smbScanStartTime, mediaStoreOnly, networkSchemes, null);
                                }
                                // The start times of the SMB, FTP, Dropbox, Drive and OneDrive
                                // scans go only to preferences. No volatile field is updated, so
                                // onStartCommand neither throttles nor schedules these sources.
                                sp.edit().putLong("lastSmbScanStartTime", smbScanStartTime).apply();
                                break;
                        }

                        switch (requestId.intValue())
                        {
                            case ALL:
                            case ScannerService.FTP_TYPE:
                                final Set<String> ftpSchemes = new HashSet<String>();
                                ftpSchemes.add("ftp");

                                final Set<String> ftpServers = new HashSet<String>();
                                // Servers that FtpHelper cannot parse are skipped, as with the SMB
                                // drives.
                                for (final String ftpServer : FtpServers.getServers(ScannerService.this))
                                {
                                    final Uri parsedUri = FtpHelper.parseFtpUri(ftpServer);
                                    if (parsedUri != null) ftpServers.add(parsedUri.toString());
                                }

                                long ftpScanStartTime = System.currentTimeMillis();
                                if (shouldShowProgress())
                                {
                                    SourceCallbacks callbacks = new ScanNotifier(ScannerService.this, -2023676614,
                                            getResources().getString(R.string.title_ftp_server));
                                    callbacks.onStarted();
                                    mediaScanner.scanUris(ftpServers, new HashSet<String>(), ftpScanStartTime, mediaStoreOnly, ftpSchemes, callbacks);
                                    callbacks.onFinished();
                                }
                                else
                                {
                                    mediaScanner.scanUris(ftpServers, new HashSet<String>(), ftpScanStartTime, mediaStoreOnly, ftpSchemes, null);
                                }
                                sp.edit().putLong("lastFTPScanStartTime", ftpScanStartTime).apply();
                                break;
                        }

                        switch (requestId.intValue())
                        {
                            case ALL:
                            case DROPBOX:
                                final Set<String> dropboxSchemes = new HashSet<String>();
                                dropboxSchemes.add("dbx");

                                final Set<String> dropboxes = new HashSet<String>();
                                // Entries that DropboxUris cannot turn into a Uri are skipped.
                                for (final String dropbox : DropboxStore.getDropboxes(ScannerService.this))
                                {
                                    final Uri parsedUri = DropboxUris.fromString(dropbox);
                                    if (parsedUri != null) dropboxes.add(parsedUri.toString());
                                }

                                long dropboxScanStartTime = System.currentTimeMillis();
                                if (shouldShowProgress())
                                {
                                    SourceCallbacks callbacks = new ScanNotifier(ScannerService.this, -2023676613,
                                            "Dropbox");
                                    callbacks.onStarted();
                                    mediaScanner.scanUris(dropboxes, new HashSet<String>(), dropboxScanStartTime, mediaStoreOnly, dropboxSchemes, callbacks);
                                    callbacks.onFinished();
                                }
                                else
                                {
                                    mediaScanner.scanUris(dropboxes, new HashSet<String>(), dropboxScanStartTime, mediaStoreOnly, dropboxSchemes, null);
                                }
                                sp.edit().putLong("lastDropboxScanStartTime", dropboxScanStartTime).apply();
                                break;
                        }

                        switch (requestId.intValue())
                        {
                            case ALL:
                            case GDRIVE:
                                final Set<String> gdriveSchemes = new HashSet<String>();
                                gdriveSchemes.add("gdrive");

                                final Set<String> gdrives = new HashSet<String>();
                                // Entries that GoogleDriveUris cannot turn into a Uri are skipped.
                                for (final String gdrive : DriveStore.getDrives(ScannerService.this))
                                {
                                    final Uri parsedUri = GoogleDriveUris.fromString(gdrive);
                                    if (parsedUri != null) gdrives.add(parsedUri.toString());
                                }

                                long gdriveScanStartTime = System.currentTimeMillis();
                                if (shouldShowProgress())
                                {
                                    SourceCallbacks callbacks = new ScanNotifier(ScannerService.this, -2023676612,
                                            "Google Drive");
                                    callbacks.onStarted();
                                    mediaScanner.scanUris(gdrives, new HashSet<String>(), gdriveScanStartTime, mediaStoreOnly, gdriveSchemes, callbacks);
                                    callbacks.onFinished();
                                }
                                else
                                {
                                    mediaScanner.scanUris(gdrives, new HashSet<String>(), gdriveScanStartTime, mediaStoreOnly, gdriveSchemes, null);
                                }
                                sp.edit().putLong("lastGoogleDriveScanStartTime", gdriveScanStartTime).apply();
                                break;
                        }

                        switch (requestId.intValue())
                        {
                            case ALL:
                            case ONEDRV:
                                final Set<String> onedrvSchemes = new HashSet<String>();
                                onedrvSchemes.add("onedrv");

                                final Set<String> onedrvFolders = new HashSet<String>();
                                // OneDrive uses one fixed root instead of a stored list.
                                onedrvFolders.add("onedrv://");

                                long onedrvScanStartTime = System.currentTimeMillis();
                                if (shouldShowProgress())
                                {
                                    SourceCallbacks callbacks = new ScanNotifier(ScannerService.this, -2023676611,
                                            "Microsoft OneDrive");
                                    callbacks.onStarted();
                                    mediaScanner.scanUris(onedrvFolders, new HashSet<String>(), onedrvScanStartTime, mediaStoreOnly, onedrvSchemes, callbacks);
                                    callbacks.onFinished();
                                }
                                else
                                {
                                    mediaScanner.scanUris(onedrvFolders, new HashSet<String>(), onedrvScanStartTime, mediaStoreOnly, onedrvSchemes, null);
                                }
                                sp.edit().putLong("lastOneDriveScanStartTime", onedrvScanStartTime).apply();
                                break;
                        }

                        // Cleared before the listeners are called, so isScanning already reports
                        // false inside onRefresh.
                        scanning = false;
                        // Entries whose listener has been collected are removed, and each live
                        // listener is told to refresh once.
                        for (WeakReference<SelectionListener> listener : listeners)
                        {
                            SelectionListener l = listener.get();
                            if (l == null)
                            {
                                listeners.remove(listener);
                                continue;
                            }
                            l.onRefresh();
                        }

                        // getAndSet returns the old value, so only the caller that switches it
                        // from false to true starts a thread. A scan that finishes while geocoding
                        // still runs starts none, and its new records wait for the next completed
                        // scan.
                        if (!geocoding.getAndSet(true))
                        {
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    geocodeMissingLocations();
                                    // Cleared before the onDismiss calls, so isGeocoding already
                                    // reports false inside them.
                                    geocoding.set(false);
                                    for (WeakReference<SelectionListener> listener : listeners)
                                    {
                                        SelectionListener l = listener.get();
                                        if (l == null)
                                        {
                                            listeners.remove(listener);
                                            continue;
                                        }
                                        l.onDismiss();
                                    }
                                }
                            }, "Reverse Geocoding").start();
                        }
                    }
                }
                // Reached after stop or an interrupt.
                Log.d(TAG, "Scanner shutdown. ");
            }
        };
    }

    @Override
    public void requestScan(int source)
    {
        // Requests are ignored after stop, before initialize, and for any mode other than 1 or 2.
        if (stopped) return;
        if (mediaScanner == null) return;
        // A request that is already being processed no longer sits in the queue, so the same
        // source can be queued again during its scan.
        if (requestQueue.contains(source)) return;
        if (requestQueue.contains(ALL)) return;

        requestQueue.add(source);
        // The lock makes the check-and-start happen once among concurrent callers. A live thread
        // picks up the new id on its next poll.
        synchronized (requestQueue)
        {
            if ((scanThread == null) || !scanThread.isAlive())
            {
                scanThread = new Thread(scanLoop(), "Media Scanner");
                scanThread.start();
            }
        }
    }

    @Override
    public void scanImageFile(File imageFile) throws IOException
    {
        // The import and scan calls run on the caller's thread, not the scanner thread, so they
        // can overlap a running scan.
        mediaScanner.scanFile(imageFile);
    }

    @Override
    public void importImage(String uri) throws IOException
    {
        mediaScanner.importUri(Uri.parse(uri), true);
    }

    @Override
    public void importVideo(String uri) throws IOException
    {
        mediaScanner.importVideo(Uri.parse(uri), true);
    }

    protected boolean isGeocoding()
    {
        return geocoding.get();
    }

    private void geocodeMissingLocations()
    {
        // Without a geocoder backend the pass returns before touching the quota.
        if (!Geocoder.isPresent()) return;
        final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        final SharedPreferences sp = getSharedPreferences("ReacherService", MODE_PRIVATE);
        // The defaults are a window starting now and a count of 0. They are written straight back,
        // so the first call stores its window start.
        long requestTime = sp.getLong("GeocoderRequestTime", System.currentTimeMillis());
        long requestCount = sp.getLong("GeocoderRequests", 0);
        final SharedPreferences.Editor spe = sp.edit();
        spe.putLong("GeocoderRequestTime", requestTime);
        spe.putLong("GeocoderRequests", requestCount);
        spe.apply();

        // At most 2500 records per pass. The result is cast, so the store must return a
        // RecordCursor here.
        RecordCursor recordCursor = (RecordCursor) store.queryMissingLocation(2500);
        while (recordCursor.moveToNext())
        {
            // at most 2500 geocoder requests per day
            if (Math.abs(System.currentTimeMillis() - requestTime) > 86400000L)
            {
                // Once more than 24 hours have passed, in either direction because of abs, a new
                // window starts now with a count of 0.
                requestTime = System.currentTimeMillis();
                spe.putLong("GeocoderRequestTime", requestTime);
                requestCount = 0L;
            }
            // A quota already used up within the window sends no further request.
            if (requestCount >= 2500L) break;
            // The count is increased and saved before the request, so failed or rejected requests
            // still use up quota.
            ++requestCount;
            spe.putLong("GeocoderRequests", requestCount);
            spe.apply();

            List<Address> addresses;
            try
            {
                addresses = geocoder.getFromLocation(recordCursor.getLatitude(), recordCursor.getLongitude(), 1);
            }
            catch (IOException e)
            {
                // A geocoder IOException ends the whole pass, and the remaining records wait for
                // the next one.
                break;
            }
            catch (IllegalArgumentException iae)
            {
                // Geocoder throws this for a latitude or longitude out of range. It is treated as
                // no address, so the record gets empty names.
                addresses = new ArrayList<Address>(0);
            }

            String locality = null;
            String country = null;
            // Only the first address is used, and a null list is handled like an empty one.
            if (addresses != null && addresses.size() > 0)
            {
                locality = addresses.get(0).getLocality();
                country = addresses.get(0).getCountryName();
            }
            // Null parts are stored as empty strings, so updateLocationNames never gets null locality
            // or country.
            if (locality == null) locality = "";
            if (country == null) country = "";
            store.updateLocationNames(recordCursor.getNodeId(), recordCursor.getObjectId(), locality, country);

            // Example: with a count of 2499 at the top of the loop, the quota check passes, the
            // count becomes 2500, the request goes out and its names are stored, and then this
            // break stops before the next record.
            if (requestCount >= 2500L) break;
        }
        // Closed after the loop whether it ended at the last record, the quota or a geocoder
        // IOException.
        recordCursor.close();
    }

    /**
     * Called in initialize after createStore. Its object id is passed to MediaScanner when the
     * mode is 1 or 2.
     */
    protected abstract StoreHandle createPlatform();

    /**
     * Called first in initialize. Its result is passed to MediaScanner, queried by the geocoding
     * pass and returned by getFolderStore.
     */
    protected abstract FolderStore createStore();

    /**
     * Called on the scanner thread, once per source in each processed request.
     */
    protected abstract boolean shouldShowProgress();

    @Override
    public boolean isScanning()
    {
        // A volatile read that is false between requests, including while only geocoding runs.
        return scanning;
    }
}
