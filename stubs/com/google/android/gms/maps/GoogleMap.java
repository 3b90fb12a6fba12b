// Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps Android API (Play services),
// not the real library: written from the calls in this project, since Maven Central does not serve the real one.
// No tiles, no Play services: the map keeps its markers, lines, camera, map type, padding and
// listeners; its Projection is Web Mercator over the view's size; snapshot draws the markers and
// lines on a plain background.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private final MapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);
    private volatile int mapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private volatile Location myLocation;
    private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
        }
    };

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** Deprecated in the real API, still called by this app. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] holder = new Marker[1];
        Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                markers.remove(holder[0]);
            }
        });
        holder[0] = marker;
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] holder = new Polyline[1];
        Polyline polyline = new Polyline(options, new Runnable() {
            @Override
            public void run() {
                polylines.remove(holder[0]);
            }
        });
        holder[0] = polyline;
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Always 21 here, whereas the real map's maximum depends on the map type and the place the
     * camera looks at.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        // As on a real map, the listener hears of the move after it, on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = onCameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(camera);
                }
            }
        });
    }

    /** No animation here: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public Projection getProjection() {
        int[] size = getViewSize();
        return new Projection(camera.target, camera.zoom, size[0], size[1], padding.clone());
    }

    public void setLocationSource(LocationSource source) {
        if (locationSource != null && myLocationEnabled) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (locationSource != null && myLocationEnabled) {
            locationSource.activate(myLocationListener);
        }
    }

    /**
     * Unlike the real map, no location permission is checked here; the real one throws
     * SecurityException without it. With no LocationSource set, nothing supplies a location, where
     * the real map falls back to its own provider.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled) {
                locationSource.activate(myLocationListener);
            } else {
                locationSource.deactivate();
            }
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(drawSnapshot());
            }
        });
    }

    private Bitmap drawSnapshot() {
        int[] size = getViewSize();
        Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        switch (mapType) {
            case MAP_TYPE_NORMAL:
                canvas.drawColor(Color.rgb(232, 228, 216));
                break;
            case MAP_TYPE_TERRAIN:
                canvas.drawColor(Color.rgb(221, 227, 200));
                break;
            case MAP_TYPE_SATELLITE:
            case MAP_TYPE_HYBRID:
                canvas.drawColor(Color.rgb(46, 59, 46));
                break;
            default:
                canvas.drawColor(Color.rgb(245, 245, 245));
                break;
        }
        Projection projection = getProjection();
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline polyline : polylines) {
            if (!polyline.isVisible()) {
                continue;
            }
            linePaint.setColor(polyline.getColor());
            linePaint.setStrokeWidth(polyline.getWidth());
            Point last = null;
            for (LatLng latLng : polyline.getPoints()) {
                Point point = projection.toScreenLocation(latLng);
                if (last != null) {
                    canvas.drawLine(last.x, last.y, point.x, point.y, linePaint);
                }
                last = point;
            }
        }
        Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pinPaint.setColor(Color.RED);
        for (Marker marker : markers) {
            if (marker.getPosition() == null) {
                continue;
            }
            Point point = projection.toScreenLocation(marker.getPosition());
            MarkerOptions options = marker.getOptionsForStandIn();
            BitmapDescriptor icon = options.getIcon();
            Bitmap iconBitmap = icon == null ? null : icon.getBitmapForStandIn();
            if (iconBitmap != null && !iconBitmap.isRecycled()) {
                canvas.drawBitmap(iconBitmap, point.x - options.getAnchorU() * iconBitmap.getWidth(),
                        point.y - options.getAnchorV() * iconBitmap.getHeight(), null);
            } else {
                canvas.drawCircle(point.x, point.y - 12, 10, pinPaint);
            }
        }
        return bitmap;
    }

    private int[] getViewSize() {
        View view = fragment == null ? null : fragment.getView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            return new int[]{view.getWidth(), view.getHeight()};
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new int[]{Math.max(1, metrics.widthPixels), Math.max(1, metrics.heightPixels)};
    }

    /** Stand-in only: the markers now on the map. */
    public List<Marker> getMarkersForTest() {
        return new ArrayList<Marker>(markers);
    }

    /** Stand-in only: the lines now on the map. */
    public List<Polyline> getPolylinesForTest() {
        return new ArrayList<Polyline>(polylines);
    }

    /** Stand-in only: the last location the LocationSource gave the my-location layer. */
    public Location getMyLocationForTest() {
        return myLocation;
    }

    /** Stand-in only: a tap on a marker, as the map would report it. */
    public boolean clickMarkerForTest(Marker marker) {
        OnMarkerClickListener listener = onMarkerClickListener;
        // With no listener, or when the listener returns false, the real map centres the camera on
        // the marker and opens its info window. Here nothing happens beyond returning false.
        return listener != null && listener.onMarkerClick(marker);
    }

    /** Stand-in only: a long press and drag of a draggable marker to a new position. */
    public void dragMarkerForTest(Marker marker, LatLng to) {
        OnMarkerDragListener listener = onMarkerDragListener;
        if (!marker.isDraggable()) {
            return;
        }
        if (listener != null) {
            listener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (listener != null) {
            listener.onMarkerDrag(marker);
            listener.onMarkerDragEnd(marker);
        }
    }
}
