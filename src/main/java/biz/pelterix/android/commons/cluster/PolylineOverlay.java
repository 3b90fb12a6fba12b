/*
 * Draws a line through a cursor's objects in date order and sums its segment lengths, switched on
 * and off through setClustering. refresh builds the line options and a pending length away from
 * the UI thread; attach then adds the line to the map and publishes the length. The options and
 * pending length act as a handoff: set by refresh, consumed and cleared by attach.
 */
package biz.pelterix.android.commons.cluster;

import android.graphics.Color;

import biz.pelterix.android.commons.cache.CursorHolder;
import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.sorting.DateSortKey;
import biz.pelterix.android.commons.sorting.SortedCursor;
import biz.pelterix.data.store.FolderStore;
import eu.brisario.commons.geo.GeoPoint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.TimeZone;

/**
 * Draws a line through located objects in date order. getDistance() returns its length, which
 * PhotoMapActivity shows as metres.
 */
public class PolylineOverlay implements ZoomClusterMap {

    private final CursorHolder objects;
    private final FolderStore query;
    private Polyline polyline = null;
    private Double totalLength = null;
    /**
     * Non-null only between a rebuilding refresh and the next attach, together with pendingLength.
     */
    private PolylineOptions polylineOptions = null;
    private Double pendingLength = null;
    /**
     * Starts false, so nothing is built or drawn until setClustering(true).
     */
    private boolean enabled = false;

    public PolylineOverlay(CursorHolder objects, FolderStore query) {
        this.objects = objects;
        this.query = query;
    }

    @Override
    public void refresh(int mapType, boolean reloaded, boolean moved) {
        if (enabled) {
            // Rebuilds only after a reload, a move, or while no line exists yet; otherwise attach
            // keeps the current line.
            if (reloaded || moved || polyline == null) {
                int color;
                switch (mapType) {
                    // Translucent blue over normal and terrain maps, translucent yellow over every
                    // other map type.
                    case GoogleMap.MAP_TYPE_NORMAL:
                    case GoogleMap.MAP_TYPE_TERRAIN:
                        color = Color.argb(100, 0, 0, 255);
                        break;
                    default:
                        color = Color.argb(150, 255, 255, 0);
                }
                RecordCursor cursor = objects.acquire();
                if (cursor.isClosed()) {
                    objects.release();
                    return;
                }
                polylineOptions = new PolylineOptions().color(color).width(6);
                pendingLength = 0.0;
                SortedCursor sortedCursor = new SortedCursor(cursor);
                sortedCursor.sortBy(new DateSortKey(true, TimeZone.getDefault()));
                // Without a location column the position is looked up per object.
                boolean hasLocationColumn = sortedCursor.getColumnIndex("latitude") != -1;
                LatLng lastLatLng = null;
                while (sortedCursor.moveToNext()) {
                    LatLng latLng;
                    RecordCursor c;
                    if (hasLocationColumn) {
                        Double latitude = sortedCursor.getLatitude();
                        // Objects without a latitude are skipped and add no vertex.
                        if (latitude == null) {
                            continue;
                        }
                        latLng = new LatLng(latitude, sortedCursor.getLongitude());
                    }
                    else {
                        // The per-object cursor is closed on every path, including skipped rows.
                        c = (RecordCursor) query.queryByKey(sortedCursor.getItemKey());
                        if (!c.moveToFirst()) {
                            c.close();
                            continue;
                        }
                        Double latitude = c.getLatitude();
                        if (latitude == null) {
                            c.close();
                            continue;
                        }
                        latLng = new LatLng(latitude, c.getLongitude());
                        c.close();
                    }
                    // Consecutive identical points collapse: A, A, B gives vertices A and B with
                    // one segment, and only distinct steps add length.
                    if (!latLng.equals(lastLatLng)) {
                        polylineOptions.add(latLng);
                        if (lastLatLng != null) {
                            pendingLength += GeoPoint.distance(
                                    new GeoPoint(lastLatLng.latitude, lastLatLng.longitude),
                                    new GeoPoint(latLng.latitude, latLng.longitude));
                        }
                    }
                    else {
                        latLng = lastLatLng;
                    }
                    lastLatLng = latLng;
                }
                objects.release();
            }
        }
    }

    @Override
    public void attach(GoogleMap map) {
        if (enabled) {
            // Replaces the old line only when refresh has staged new options; clearing them means
            // a later attach without a rebuild keeps the current line.
            if (polylineOptions != null) {
                if (polyline != null) {
                    polyline.remove();
                }
                polyline = map.addPolyline(polylineOptions);
                totalLength = pendingLength;
                polylineOptions = null;
                pendingLength = null;
            }
        }
        else {
            // When disabled, the line and length are dropped, so getDistance() returns null and
            // the subtitle omits the distance.
            if (polyline != null) {
                polyline.remove();
            }
            polyline = null;
            totalLength = null;
        }
    }

    @Override
    public LatLngBounds getVisibleBounds() {
        // Always null, so this overlay never widens the bounds the camera is fitted to.
        return null;
    }

    @Override
    public void setClustering(boolean clustering) {
        // The clustering flag doubles as this overlay's on/off switch.
        this.enabled = clustering;
    }

    @Override
    public Double getDistance() {
        return totalLength;
    }
}
