/*
 * Groups visible cursor rows into screen-space clusters and shows one marker per cluster on a
 * GoogleMap. Each marker bitmap combines a nine-patch background, an item icon, a count badge and
 * a translucent circle. The busy flag and the pending slot, both guarded by busy's monitor, let
 * only one render run at a time. While a render runs, only the newest request is kept, and every
 * render hands off to it when it ends. Clustering runs on the caller's thread; icon loading and
 * drawing run on a worker thread that posts marker creation back through a Handler.
 */
package biz.pelterix.android.commons.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;

import biz.pelterix.android.commons.cache.CursorHolder;
import biz.pelterix.android.commons.sorting.LocationCursor;
import biz.pelterix.data.store.ChangeListener;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.storage.model.ObjectRef;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.brisario.android.commons.image.BitmapUtils;
import eu.brisario.geom.Pair;
import eu.brisario.geometry.circle.Circle;
import eu.brisario.geometry.circle.Distances;
import eu.brisario.geometry.circle.Point2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Draw clusters
 */
public class ClusterRenderer {

    /**
     * render checks only for RECYCLE_CODE, which clears markers and recycles bitmaps without
     * drawing; any other mode, such as ADD_CODE, clusters and draws.
     */
    public static int RECYCLE_CODE = 0;
    public static int ADD_CODE = 1;

    /**
     * Holds every marker bitmap drawn so far; the next render's worker recycles and clears them
     * after clearMarkers has removed the markers.
     */
    final List<Bitmap> bitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
    final Bitmap defaultIcon;
    /**
     * Guarded by its own monitor: entries are put on the handler's thread, read by getCluster and
     * emptied by clearMarkers.
     */
    private final Map<Marker, Cluster> markerClusters = new HashMap<Marker, Cluster>();
    private final NinePatchDrawable background;
    private final int iconSize;
    private final int topPadding;
    private final int leftPadding;
    private final int bottomPadding;
    private final int rightPadding;
    private final int gap;
    private final int strokeWidth;
    private final int clusterRadius;
    private final Paint textPaint;
    private final Paint badgePaint;
    private final Paint circlePaint;

    /**
     * busy stays true from the start of a render until its hand-off finds no pending request.
     */
    final AtomicBoolean busy = new AtomicBoolean(false);
    RenderRequest pending = null;

    ClusterRenderer(Context context, NinePatchDrawable background, Bitmap defaultIcon, int iconSize) {
        this.background = background;
        this.defaultIcon = BitmapUtils.scaleToFit(defaultIcon, iconSize, iconSize);
        this.iconSize = iconSize;
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding; at density 2.0 padding is 4, so top, left and right
        // are 7 and bottom is 29, because the added 3 and 25 are not scaled.
        int padding = (int) (2.0f * density + 0.5f);
        topPadding = padding + 3;
        leftPadding = padding + 3;
        bottomPadding = padding + 25;
        rightPadding = padding + 3;
        gap = (int) (3.0f * density + 0.5f);
        strokeWidth = (int) (1.0f * density + 0.5f);
        // Points closer than this to a cluster's bounds center join it; with iconSize 48 at
        // density 2.0 it is 48 + 29 - 20 = 57 pixels.
        clusterRadius = iconSize + bottomPadding - (int) (10.0f * density + 0.5f);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize((int) (16.0f * density + 0.5f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        badgePaint = new Paint();
        badgePaint.setColor(Color.argb(187, 153, 0, 0));
        badgePaint.setAntiAlias(true);
        badgePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * HashMap.get gives null for a marker that this renderer did not add.
     */
    Cluster getCluster(Marker marker) {
        synchronized (markerClusters) {
            return markerClusters.get(marker);
        }
    }

    /**
     * A call with any null argument does nothing. If a render is running, the request overwrites
     * pending, so only the newest waiting request survives.
     */
    public void renderAsync(GoogleMap map, FolderStore clusterSource, CursorHolder dataSource, int mode) {
        if (map != null && clusterSource != null && dataSource != null) {
            synchronized (busy) {
                if (busy.get()) {
                    pending = new RenderRequest(map, clusterSource, dataSource, mode);
                } else {
                    pending = null;
                    busy.set(true);
                    // render starts while this thread still holds busy's monitor. The monitor is
                    // reentrant, so render's own synchronized(busy) blocks do not block here, but
                    // other renderAsync callers wait until the synchronous part returns.
                    render(new RenderRequest(map, clusterSource, dataSource, mode));
                }
            }
        }
    }

    private void render(final RenderRequest request) {
        if (request.mode == RECYCLE_CODE) {
            clearMarkers();
            new Thread("Recycler") {
                // Field initializers run in the thread that constructs the Thread, so this Handler
                // posts back to render's caller, not to the Recycler thread.
                final Handler handler = new Handler();

                public void run() {
                    for (Bitmap bitmap : bitmaps) {
                        bitmap.recycle();
                    }
                    bitmaps.clear();
                    RenderRequest next;
                    // Taking pending and updating busy under one lock means a concurrent
                    // renderAsync either lands in pending before this check or sees busy false and
                    // starts its own render.
                    synchronized (busy) {
                        next = pending;
                        pending = null;
                        busy.set(next != null);
                    }
                    if (next != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                render(next);
                            }
                        });
                    }
                }
            }.start();
        } else {
            Projection projection = request.map.getProjection();
            LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
            Collection<Cluster> clusters = new ArrayList<Cluster>();
            // Every path through this branch releases the holder: the closed path at once and the
            // normal path after the keys are read.
            final LocationCursor cursor = (LocationCursor) request.dataSource.acquire();
            // A closed cursor is released and nothing is drawn; a pending request runs next.
            if (cursor.isClosed()) {
                request.dataSource.release();
                RenderRequest next;
                synchronized (busy) {
                    next = pending;
                    pending = null;
                    busy.set(next != null);
                }
                if (next != null) {
                    render(next);
                }
                return;
            }
            Pair range = cursor.findRange(bounds.southwest.longitude, bounds.northeast.longitude);
            while (range != null) {
                // a range with first > second wraps around the end of the cursor
                int row = range.first;
                int maxRow;
                if (row <= range.second) {
                    maxRow = range.second;
                    range = null;
                } else {
                    maxRow = cursor.getCount() - 1;
                    range.first = 0;
                }
                // These cache the last coordinate, so consecutive rows at the same position reuse
                // one toScreenLocation result.
                Double latitude = null;
                Double longitude = null;
                Point point = null;
                for (; row <= maxRow; row++) {
                    cursor.moveToPosition(row);
                    Double lat = cursor.getLatitude();
                    if (lat == null) {
                        continue;
                    }
                    // When northeast is south of southwest, only the band between them is
                    // rejected; with ne 10 and sw 20, latitude 15 is skipped while 5 and 25 are
                    // kept.
                    if (bounds.northeast.latitude >= bounds.southwest.latitude) {
                        if (lat > bounds.northeast.latitude) {
                            continue;
                        }
                        if (lat < bounds.southwest.latitude) {
                            continue;
                        }
                    } else {
                        if (lat > bounds.northeast.latitude && lat < bounds.southwest.latitude) {
                            continue;
                        }
                    }
                    Double lon = cursor.getLongitude();
                    if (lon == null) {
                        continue;
                    }
                    // On the first row latitude is null and equals returns false, so point is
                    // always set before it is used.
                    if (lat.equals(latitude) == false || lon.equals(longitude) == false) {
                        latitude = lat;
                        longitude = lon;
                        point = projection.toScreenLocation(new LatLng(latitude, longitude));
                    }

                    boolean match = false;
                    // The first cluster whose bounds center lies within clusterRadius takes the
                    // point. The break below stops this for-each, which matters after mergeNearby
                    // has removed elements from clusters.
                    for (Cluster cluster : clusters) {
                        double distance = Distances.distance(cluster.getCenterPoint(), new Point2(point.x, point.y));
                        if (distance >= clusterRadius) {
                            continue;
                        }
                        if (cluster.bounds.contains(point.x, point.y)) {
                            cluster.add(cursor.getPosition(), point.x, point.y);
                        } else {
                            // A point outside the bounds grows them and moves the center, so
                            // clusters that are now in range are merged in.
                            cluster.add(cursor.getPosition(), point.x, point.y);
                            mergeNearby(clusters, cluster);
                        }
                        match = true;
                        break;
                    }
                    if (match == false) {
                        clusters.add(new Cluster(cursor.getPosition(), point.x, point.y));
                    }
                }
            }
            final Map<Cluster, ClusterPosition> positions = new HashMap<Cluster, ClusterPosition>();
            for (Cluster cluster : clusters) {
                // The marker goes at the enclosing circle's center, truncated to whole pixels
                // before projecting back. The icon key comes from the middle id in insertion
                // order; with 5 ids that is index 2.
                Circle circle = cluster.getEnclosingCircle();
                Point2 center = circle.getCenter();
                List<Integer> ids = cluster.getIds();
                cursor.moveToPosition(ids.get(ids.size() / 2));
                LatLng latLng = projection.fromScreenLocation(new Point((int) center.x, (int) center.y));
                positions.put(cluster, new ClusterPosition(latLng, cursor.getItemKey()));
            }
            // The keys and positions are copied out, so the cursor is released before the worker
            // thread starts.
            request.dataSource.release();
            switch (request.map.getMapType()) {
                case GoogleMap.MAP_TYPE_NORMAL:
                case GoogleMap.MAP_TYPE_TERRAIN:
                    circlePaint.setColor(Color.BLUE);
                    circlePaint.setAlpha(50);
                    break;
                default:
                    circlePaint.setColor(Color.YELLOW);
                    circlePaint.setAlpha(100);
                    break;
            }
            clearMarkers();
            new Thread("Marker Adder") {
                final Handler handler = new Handler();
                // Both latches count once per cluster: loadLatch for the first icon result per
                // key, drawLatch for each marker put into markerClusters.
                final CountDownLatch loadLatch = new CountDownLatch(positions.size());
                final CountDownLatch drawLatch = new CountDownLatch(positions.size());

                public void run() {
                    for (Bitmap bitmap : bitmaps) {
                        bitmap.recycle();
                    }
                    bitmaps.clear();
                    final Map<ObjectRef, Bitmap> loaded = new ConcurrentHashMap<ObjectRef, Bitmap>();
                    final Set<ObjectRef> added = Collections.synchronizedSet(new HashSet<ObjectRef>());

                    for (final Map.Entry<Cluster, ClusterPosition> entry : positions.entrySet()) {
                        request.clusterSource.addListener(entry.getValue().key, new ChangeListener() {
                            @Override
                            public void onChanged(ObjectRef ref, Object result) {
                                // Only the first result for a ref counts down and may draw; later
                                // results replace the stored bitmap but draw nothing.
                                Object previous = loaded.put(ref, (Bitmap) result);
                                if (previous == null) {
                                    // The added set is shared with the fallback loop, so each key
                                    // is drawn by at most one of the two paths.
                                    if (added.add(ref)) {
                                        drawMarker(request.clusterSource, request.map, drawLatch, handler, entry.getKey(), entry.getValue().position, (Bitmap) result);
                                    }
                                    loadLatch.countDown();
                                }
                            }
                        });
                    }

                    try {
                        // The wait is capped at 2 seconds and its result is ignored; after a
                        // timeout or interrupt the loop below draws the remaining clusters.
                        loadLatch.await(2000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }

                    for (Map.Entry<Cluster, ClusterPosition> entry : positions.entrySet()) {
                        if (added.add(entry.getValue().key)) {
                            Bitmap icon = loaded.get(entry.getValue().key);
                            // A key whose icon has not arrived by now is drawn with the scaled
                            // default icon.
                            if (icon == null) {
                                icon = defaultIcon;
                            }
                            drawMarker(request.clusterSource, request.map, drawLatch, handler, entry.getKey(), entry.getValue().position, icon);
                        }
                    }
                    try {
                        // Without this wait, the next render's clearMarkers could run before these
                        // markers are added, and they would stay on the map.
                        drawLatch.await();
                    } catch (InterruptedException e) {
                    }
                    RenderRequest next;
                    synchronized (busy) {
                        next = pending;
                        pending = null;
                        busy.set(next != null);
                    }
                    if (next != null) {
                        // The next render is posted so that its map calls run on the thread that
                        // started this render.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                render(next);
                            }
                        });
                    }
                }

            }.start();
        }
    }

    public void clearMarkers() {
        synchronized (markerClusters) {
            for (Marker marker : markerClusters.keySet()) {
                marker.remove();
            }
            markerClusters.clear();
        }
    }

    /**
     * Absorbs the first other cluster within clusterRadius of this cluster's center, then recurses
     * because the merge grew the bounds and moved the center. The break leaves an iterator that
     * the recursive call has invalidated. The recursion ends when no other cluster is in range.
     */
    private void mergeNearby(Collection<Cluster> clusters, Cluster cluster) {
        Point2 center = cluster.getCenterPoint();
        Iterator<Cluster> iterator = clusters.iterator();
        while (iterator.hasNext()) {
            Cluster other = iterator.next();
            double distance = Distances.distance(other.getCenterPoint(), center);
            if (distance < clusterRadius && other != cluster) {
                cluster.merge(other);
                iterator.remove();
                mergeNearby(clusters, cluster);
                break;
            }
        }
    }

    /**
     * Synchronized: icon callbacks and the worker thread draw with the same background drawable
     * and paints.
     */
    final synchronized void drawMarker(final FolderStore clusterSource, final GoogleMap map, final CountDownLatch latch, final Handler handler, final Cluster cluster, LatLng position, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Scales to fit an iconSize square while keeping the aspect ratio; a 96x48 bitmap with
        // iconSize 48 gets factor 0.5, giving 48x24.
        double factor = Math.min((double) iconSize / width, (double) iconSize / height);
        int scaledWidth = (int) (width * factor);
        int scaledHeight = (int) (height * factor);
        width = scaledWidth + leftPadding + rightPadding;

        height = scaledHeight + topPadding + bottomPadding;
        final Rect rect = new Rect(0, 0, width, height);
        int radius = (int) Math.sqrt(cluster.getEnclosingCircle().getRadiusSquared());
        if (cluster.size() > 1) {
            // The canvas widens to at least the circle's diameter, and rect shifts to stay
            // centered.
            if (width < radius * 2) {
                width = radius * 2;
                rect.offset((width - rect.width()) / 2, 0);
            }
            // Here height still equals rect.height(). In the short case the canvas becomes the
            // diameter and rect moves down until its bottom sits at y = radius. Otherwise, radius
            // is added below rect; for example, height 80 and radius 30 give 110.
            if (height < radius) {
                height = radius * 2;
                rect.offset(0, radius - rect.height());
            } else {
                height += radius;
            }
        }
        Bitmap bitmapResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapResult);
        if (cluster.size() > 1) {
            // In both layouts this puts the circle's center on rect.bottom: the first branch is
            // taken only in the shifted case, where rect.bottom equals radius.
            if (radius > (rect.height() - rect.top)) {
                canvas.drawCircle(width / 2, radius, radius, circlePaint);
            } else {
                canvas.drawCircle(width / 2, rect.height(), radius, circlePaint);
            }
        }
        background.setBounds(rect);
        background.draw(canvas);
        Rect destRect = new Rect(
                rect.left + leftPadding,
                rect.top + topPadding,
                rect.left + leftPadding + scaledWidth,
                rect.top + topPadding + scaledHeight
        );
        canvas.drawBitmap(bitmap, null, destRect, null);
        if (cluster.size() > 1) {
            String text = Integer.toString(cluster.size());
            Rect textRect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textRect);
            // The badge spans from the icon's bottom edge, minus the text height and two gaps,
            // down to that edge plus strokeWidth. rect.bottom minus bottomPadding is that same
            // edge, so the text baseline sits one gap above it.
            RectF roundRect = new RectF(
                    rect.centerX() - textRect.centerX() - 4,
                    rect.top + topPadding + scaledHeight - textRect.height() - gap * 2 + strokeWidth,
                    rect.centerX() + textRect.centerX() + 4,
                    rect.top + topPadding + scaledHeight + strokeWidth
            );
            canvas.drawRoundRect(roundRect, 4.0f, 4.0f, badgePaint);
            canvas.drawText(text, rect.centerX(), rect.bottom - bottomPadding - gap + strokeWidth, textPaint);
        }
        final MarkerOptions options = new MarkerOptions();
        if (cluster.size() == 1) {
            options.anchor(0.5f, 1.0f);
        } else {
            // This anchors at the circle's center: unshifted, h/(h+r) of the height; shifted, 1 -
            // r/2r = 0.5. So the circle lands on the cluster's projected center.
            options.anchor(0.5f, 1.0f - (float) Math.sqrt(cluster.getEnclosingCircle().getRadiusSquared()) / height);
        }
        options.position(position).icon(BitmapDescriptorFactory.fromBitmap(bitmapResult)).draggable(true);
        bitmaps.add(bitmapResult);
        // countDown runs only after the marker is in markerClusters, so drawLatch opens once every
        // marker is tracked.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (markerClusters) {
                    Marker marker = map.addMarker(options);
                    markerClusters.put(marker, cluster);
                }
                latch.countDown();
            }
        });
    }
}
