/*
 * Shows the objects of one folder on a map, loading them from a bound service's folder store and
 * drawing them through a cluster renderer plus subclass-supplied overlays. Map readiness and
 * service readiness can arrive in either order, and whichever comes last starts a two-thread
 * scheduler that reloads objects every 30 seconds and rebuilds the action bar subtitle every
 * second. A load reads the store on a worker thread, then attaches each overlay on the UI thread,
 * waits for all of them with a latch, and finally fits the camera or re-renders clusters. Every
 * reader of the shared cursor goes through CursorHolder acquire/release.
 */
package biz.pelterix.android.commons.cluster;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.cache.CursorHolder;
import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.sorting.LocationCursor;
import biz.pelterix.android.commons.objects.ParcelableObjectFolder;
import biz.pelterix.android.commons.service.ServiceBoundActivity;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.storage.model.ObjectRef;
import eu.brisario.android.commons.location.LocationUtils;
import eu.brisario.android.commons.storage.ObjectStorage;
import eu.brisario.util.concurrent.NamedThreadFactory;
import eu.brisario.exif.ExifUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * S is the bound service type; getScanService() must supply the folder store and the scanning
 * state used below.
 */
public abstract class PhotoMapActivity<S> extends ServiceBoundActivity<S> implements ServiceConnection,
        LocationListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener, LocationSource, OnMapReadyCallback {

    /**
     * Set on the UI thread in onMapReady and read by scheduler threads in loadObjects, hence
     * volatile.
     */
    protected volatile GoogleMap map = null;
    /**
     * Null until the first load creates the holder; later reloads only swap its cursor with set(),
     * and onDestroy or a service disconnect closes it.
     */
    protected volatile CursorHolder objects = null;
    private ClusterRenderer renderer;
    /**
     * Filled by activate() and emptied by deactivate(); each listener gets bestLocation whenever
     * onLocationChanged accepts a better fix.
     */
    private final List<OnLocationChangedListener> locationListeners = new ArrayList<OnLocationChangedListener>();
    /**
     * True from the start of loadObjects until its last UI step, so a periodic refresh that
     * arrives mid-load is dropped instead of overlapping.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Assigned in onServiceReady from the service's folder store.
     */
    private FolderStore query = null;
    private ScheduledExecutorService executor = null;
    /**
     * True until the first reload fits the camera to all objects; kept in the instance state so a
     * recreated activity does not fit again.
     */
    private boolean moveToBounds = true;
    /**
     * Pixel height of a marker balloon, also used as the padding when the camera is fitted to
     * bounds.
     */
    private int balloonHeight;
    /**
     * Largest getDistance() among ZoomClusterMap objects. It is written by the adder thread and the UI
     * thread and read by the subtitle thread, hence volatile.
     */
    private volatile Double maxDistance = null;
    private Location bestLocation;
    private ParcelableObjectFolder objectFolder;
    /**
     * Both futures are kept only so onPause can cancel them before shutting the executor down.
     */
    private ScheduledFuture<?> subtitleTask;
    private ScheduledFuture<?> refreshTask;
    /**
     * The layout must hold a MapFragment with id R.id.map, which onResume looks up.
     */
    private final int layoutId;

    public PhotoMapActivity(Class<S> serviceClass, int layoutId) {
        super(serviceClass);
        this.layoutId = layoutId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 80 dp in pixels, rounded by adding 0.5 before truncation; at density 2.0 this is 160 px.
        // The check uses the height in landscape and the width in portrait: at 1080 px across,
        // 1080 / 160 = 6 > 5, so the balloon grows to 90 dp, 180 px.
        balloonHeight = (int) (80 * getResources().getDisplayMetrics().density + 0.5f);
        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (size.y / balloonHeight > 5) {
                balloonHeight = (int) (90 * getResources().getDisplayMetrics().density + 0.5f);
            }
        }
        else {
            if (size.x / balloonHeight > 5) {
                balloonHeight = (int) (90 * getResources().getDisplayMetrics().density + 0.5f);
            }
        }
        // Decoded as a nine-patch so the renderer can stretch the balloon; the drawable must carry
        // a nine-patch chunk.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.balloon);
        NinePatchDrawable drawable = new NinePatchDrawable(getResources(), new NinePatch(bitmap,
                bitmap.getNinePatchChunk(), null));
        renderer = new ClusterRenderer(this, drawable, BitmapFactory.decodeResource(getResources(), getIconId()),
                balloonHeight);
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView; the overlay action bar lets the map
        // draw beneath it, which is why onMapReady pads the map top.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(layoutId);
        if (savedInstanceState != null) {
            bestLocation = (Location) savedInstanceState.getParcelable("bestLocation");
            moveToBounds = savedInstanceState.getBoolean("moveToBounds");
        }
        else {
            // Without saved state, start from the best last-known fix, using the same two
            // LocationUtils thresholds as onLocationChanged.
            bestLocation = LocationUtils.getBestLastKnownLocation((LocationManager) getSystemService(LOCATION_SERVICE),
                    20000, 100);
        }
        objectFolder = (ParcelableObjectFolder) getIntent().getSerializableExtra("objectFolder");
        // Fallback order: intent extra, then the stored object, then an empty folder titled
        // title_all when the stored object has another type or loading throws.
        if (objectFolder == null) {
            try {
                Object o = ObjectStorage.load(this, "objectFolder");
                if (o instanceof ParcelableObjectFolder) {
                    objectFolder = (ParcelableObjectFolder) o;
                }
                else {
                    objectFolder = new ParcelableObjectFolder(0, null, getResources().getString(R.string.title_all),
                            new ArrayList<>(), 0);
                }
            }
            catch (Exception e) {
                objectFolder = new ParcelableObjectFolder(0, null, getResources().getString(R.string.title_all),
                        new ArrayList<>(), 0);
            }
        }
        ActionBar bar = getActionBar();
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(objectFolder.getName());

        // The same transparent color is set on the main, stacked and split bars.
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
        bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
        bar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_action_bar)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only requests the map; onMapReady will start updates. Later resumes
        // restart the scheduler that onPause shut down, if the service is bound.
        if (map == null) {
            ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
        else if (executor == null && getScanService() != null) {
            startUpdates();
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // getProviders(false) includes disabled providers; zero time and distance intervals ask
        // for every update, and onPause removes them all.
        for (String provider : locationManager.getProviders(false)) {
            locationManager.requestLocationUpdates(provider, 0, 0, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        if (executor != null) {
            // Cancelled without interrupting a running task; the executor is nulled so the next
            // resume or ready callback can build a new one.
            refreshTask.cancel(false);
            subtitleTask.cancel(false);
            executor.shutdown();
            executor = null;
        }
        if (map != null) {
            SharedPreferences.Editor sp = getSharedPreferences("PhotoMapActivity",
                    MODE_PRIVATE).edit();
            // Stored as floats, so latitude and longitude lose double precision; onMapReady reads
            // them back.
            CameraPosition cameraPosition = map.getCameraPosition();
            sp.putFloat("bearing", cameraPosition.bearing);
            sp.putFloat("latitude", (float) cameraPosition.target.latitude);
            sp.putFloat("longitude", (float) cameraPosition.target.longitude);
            sp.putFloat("tilt", cameraPosition.tilt);
            sp.putFloat("zoom", cameraPosition.zoom);
            sp.putInt("mapType", map.getMapType());
            sp.apply();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (bestLocation != null) {
            outState.putParcelable("bestLocation", bestLocation);
        }
        outState.putBoolean("moveToBounds", moveToBounds);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (objects != null) {
            objects.close();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // 48 dp of top padding, in pixels, keeps map content and controls below the overlaid
        // action bar.
        map.setPadding(0, (int) (48 * getResources().getDisplayMetrics().density + 0.5f), 0, 0);
        // Restore the last camera position and map type.
        SharedPreferences sp = getSharedPreferences("PhotoMapActivity", MODE_PRIVATE);
        map.setMapType(sp.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL));
        // On the first run every default is 0, giving latitude 0, longitude 0 at zoom 0.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(sp.getFloat("latitude", 0),
                sp.getFloat("longitude", 0)), sp.getFloat("zoom", 0), sp.getFloat("tilt", 0), sp.getFloat("bearing",
                0))));
        // Set the blue dot.
        map.setLocationSource(this);
        // With this activity as the location source, the blue dot follows bestLocation through
        // activate and onLocationChanged.
        map.setMyLocationEnabled(true);
        map.setOnCameraChangeListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnMarkerDragListener(this);
        // Starts updates here only when the service is already bound; otherwise onServiceReady
        // does it.
        if (executor == null && getScanService() != null) {
            startUpdates();
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Fires after every camera move, including those made by loadObjects and
        // onMarkerDragStart, so fitting the camera also triggers a render.
        renderer.renderAsync(map, query, objects, getDisplayMode());
    }

    protected abstract int getDisplayMode();

    @Override
    public void onServiceReady() {
        // The map-not-null check mirrors the service check in onMapReady, so updates start once
        // both are present, whichever comes last.
        query = getScanService().getFolderStore();
        if (executor == null && map != null) {
            startUpdates();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        super.onServiceDisconnected(name);
        // The holder is closed but kept; readers then find a closed cursor and return early
        // through their isClosed checks.
        if (objects != null) {
            objects.close();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
        // Cluster ids are positions in the shared cursor. Each position is read under its own
        // acquire/release; if the cursor is found closed, the click is consumed without showing a
        // selection.
        final Cluster cluster = renderer.getCluster(marker);
        if (cluster != null) {
            List<ObjectRef> selected = new ArrayList<ObjectRef>(cluster.size());
            for (int position : cluster.getIds()) {
                RecordCursor cursor = objects.acquire();
                if (cursor.isClosed()) {
                    objects.release();
                    return true;
                }
                cursor.moveToPosition(position);
                selected.add(cursor.getItemKey());
                objects.release();
            }
            showSelection(selected);
            return true;
        }
        // Returning true consumes the click, so the map skips its default of centering and showing
        // an info window.
        return true;
    }

    protected abstract void showSelection(List<ObjectRef> selected);

    protected abstract int getIconId();

    protected ParcelableObjectFolder getObjectFolder() {
        return objectFolder;
    }

    private void startUpdates() {
        // Two threads, so the subtitle can keep updating while a refresh runs.
        executor = Executors.newScheduledThreadPool(2, new NamedThreadFactory("PhotoMapActivity"));
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                loadObjects(false, false);
            }
        };
        // First refresh runs at once, then 30 s after each call returns; loadObjects returns
        // before its UI work finishes, and the loading flag covers any overlap.
        refreshTask = executor.scheduleWithFixedDelay(refresh, 0, 30, TimeUnit.SECONDS);
        Runnable subtitle = new Runnable() {
            private String subtitle;

            @Override
            public void run() {
                int count = 0;
                // Before the first load the count stays 0, so the subtitle reads "0" followed by
                // part_objects.
                if (objects != null) {
                    RecordCursor cursor = objects.acquire();
                    if (cursor.isClosed()) {
                        objects.release();
                        return;
                    }
                    count = cursor == null ? 0 : cursor.getCount();
                    objects.release();
                }
                subtitle = Integer.toString(count);
                // Singular noun only for exactly 1; 0 and every other count take part_objects.
                if (count == 1) {
                    subtitle += " " + getResources().getString(R.string.part_object);
                }
                else {
                    subtitle += " " + getResources().getString(R.string.part_objects);
                }
                // Omitted while no attached overlay reports a distance; otherwise converted to
                // miles when isImperial() is true.
                if (maxDistance != null) {
                    if (isImperial()) {
                        // 1609.344 metres per mile
                        subtitle += ", " + ExifUtils.formatMiles(maxDistance / 1609.344);
                    }
                    else {
                        subtitle += ", " + ExifUtils.formatMetres(maxDistance);
                    }
                }
                // While the service scans, the store's object count is appended with its own
                // singular or plural noun.
                if (getScanService().isScanning()) {
                    int depth = getScanService().getFolderStore().getObjectCount();
                    subtitle += ", " + Integer.toString(depth);
                    if (depth == 1) {
                        subtitle += " " + getResources().getString(R.string.part_object);
                    }
                    else {
                        subtitle += " " + getResources().getString(R.string.part_objects);
                    }
                }
                // The next run rebuilds the field, so the UI step gets this run's text.
                final String text = subtitle;
                // The ActionBar is touched only on the UI thread; comparing first avoids resetting
                // identical text every second.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActionBar bar = getActionBar();
                        if (!text.equals(bar.getSubtitle())) {
                            bar.setSubtitle(text);
                        }
                    }
                });
            }
        };
        subtitleTask = executor.scheduleWithFixedDelay(subtitle, 0, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * moved and forceRender only widen the cases that re-render; the call does nothing when the
     * map is not ready or another load is running.
     */
    protected void loadObjects(final boolean moved, final boolean forceRender) {
        if (map != null && !loading.getAndSet(true)) {
            // Reload when nothing is loaded yet or the store reports pending entries.
            final boolean reloaded = objects == null || query.getChangeCount() > 0;
            final List<LatLngBounds> boundsList;
            if (reloaded) {
                // Reset before querying, so changes that arrive during the query count toward the
                // next reload.
                query.resetChangeCount();
                RecordCursor cursor = new LocationCursor((RecordCursor) query.queryMatchingWithOptions(objectFolder, true));
                // Only the first reload collects bounds; clearing the flag keeps later reloads
                // from moving a camera the user has set.
                if (moveToBounds) {
                    moveToBounds = false;
                    boundsList = new ArrayList<LatLngBounds>();
                    // At least one point is included here, since moveToFirst succeeded.
                    if (cursor.moveToFirst()) {
                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        while (!cursor.isAfterLast()) {
                            boundsBuilder.include(new LatLng(cursor.getLatitude(), cursor.getLongitude()));
                            cursor.moveToNext();
                        }
                        LatLngBounds bounds = boundsBuilder.build();
                        if (bounds != null) {
                            boundsList.add(bounds);
                        }
                    }
                }
                else {
                    boundsList = null;
                }
                // The holder is created once; later loads swap the cursor inside it.
                if (objects == null) {
                    objects = new CursorHolder(cursor);
                }
                else {
                    objects.set(cursor);
                }
            }
            else {
                boundsList = null;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The map type is read on the UI thread, then refreshing moves to a new
                    // thread.
                    int type = map.getMapType();
                    new Thread("Map Object Adder") {
                        @Override
                        public void run() {
                            final Collection<ClusterMap> mapObjects = getMapObjects();
                            // One count per overlay; each UI step counts down after attaching, so
                            // the last step waits until every overlay is attached and its bounds
                            // collected. With no overlays the latch starts at zero and the wait
                            // returns at once.
                            final CountDownLatch countDownLatch = new CountDownLatch(mapObjects.size());
                            // Cleared first so an overlay that no longer reports a distance drops
                            // out of the subtitle.
                            maxDistance = null;
                            for (final ClusterMap mapObject : mapObjects) {
                                // Heavy cursor work runs here on the adder thread; only attach and
                                // the bounds and distance reads run on the UI thread.
                                mapObject.refresh(type, reloaded, moved);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapObject.attach(map);
                                        if (boundsList != null) {
                                            LatLngBounds bounds = mapObject.getVisibleBounds();
                                            if (bounds != null) {
                                                boundsList.add(bounds);
                                            }
                                        }
                                        if (mapObject instanceof ZoomClusterMap) {
                                            Double distance = ((ZoomClusterMap) mapObject).getDistance();
                                            // Keeps the largest distance: overlays reporting 1200
                                            // and 3500 leave 3500.
                                            if (distance != null && (maxDistance == null || maxDistance < distance)) {
                                                maxDistance = distance;
                                            }
                                        }
                                        countDownLatch.countDown();
                                    }
                                });
                            }
                            try {
                                countDownLatch.await();
                            }
                            catch (InterruptedException e) {
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Object bounds and overlay bounds are merged through their
                                    // corners, and the camera is fitted with balloonHeight
                                    // padding; the camera change then triggers the render.
                                    if (boundsList != null && !boundsList.isEmpty()) {
                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                        for (LatLngBounds bounds : boundsList) {
                                            builder.include(bounds.northeast);
                                            builder.include(bounds.southwest);
                                        }
                                        Point size = new Point();
                                        Display display = PhotoMapActivity.this.getWindowManager().getDefaultDisplay();
                                        display.getSize(size);
                                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), size.x,
                                                size.y, balloonHeight));
                                    }
                                    else {
                                        // Without a fit, clusters are re-rendered only when data
                                        // reloaded, the caller says the view moved, or a render is
                                        // forced.
                                        if (reloaded || moved || forceRender) {
                                            renderer.renderAsync(map, query, objects, getDisplayMode());
                                        }
                                    }
                                    // Cleared only after the final UI step, so the next load can
                                    // start.
                                    loading.set(false);
                                }
                            });
                        }
                    }.start();
                }
            });
        }
    }

    protected abstract boolean isImperial();

    protected abstract Collection<ClusterMap> getMapObjects();

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        if (bestLocation != null) {
            // A new listener gets the current best fix at once instead of waiting for the next
            // update.
            onLocationChangedListener.onLocationChanged(bestLocation);
        }
        locationListeners.add(onLocationChangedListener);
    }

    @Override
    public void deactivate() {
        locationListeners.clear();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only fixes that LocationUtils judges better replace bestLocation and reach the
        // listeners.
        if (LocationUtils.isBetterLocation(location, bestLocation, 20000, 100)) {
            bestLocation = location;
            for (OnLocationChangedListener listener : locationListeners) {
                listener.onLocationChanged(bestLocation);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // A drag on a cluster marker does not move it: the markers are cleared and the camera
        // animates to the bounds of the cluster's members.
        final Cluster cluster = renderer.getCluster(marker);
        if (cluster != null) {
            RecordCursor cursor = objects.acquire();
            if (cursor.isClosed()) {
                objects.release();
                return;
            }
            renderer.clearMarkers();
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            // All positions are read under a single acquire and released before the camera moves.
            for (int position : cluster.getIds()) {
                cursor.moveToPosition(position);
                boundsBuilder.include(new LatLng(cursor.getLatitude(), cursor.getLongitude()));
            }
            objects.release();
            LatLngBounds bounds = boundsBuilder.build();
            if (bounds != null) {
                Point size = new Point();
                Display display = getWindowManager().getDefaultDisplay();
                display.getSize(size);
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, size.x, size.y, balloonHeight));
            }
        }
    }
}
