/*
 * Groups item ids with their screen points. Each add or merge grows a bounding rectangle and sets
 * the cached enclosing circle to null, so the next getEnclosingCircle call recomputes it from all
 * points.
 */
package biz.pelterix.android.commons.cluster;

import android.graphics.Rect;

import eu.brisario.geometry.circle.Circle;
import eu.brisario.geometry.circle.Point2;
import eu.brisario.geometry.circle.SmallestEnclosingCircle;

import java.util.ArrayList;
import java.util.List;

public class Cluster {

    public Rect bounds;
    /**
     * Parallel to points: index i of ids and of points describe the same item, and merges append
     * both lists in the same order.
     */
    private final List<Integer> ids = new ArrayList<Integer>();
    private final List<Point2> points = new ArrayList<Point2>();
    private Circle enclosingCircle = null;

    public Cluster(int id, int x, int y) {
        ids.add(id);
        points.add(new Point2(x, y));
        bounds = new Rect(x, y, x, y);
    }

    public void add(int id, int x, int y) {
        ids.add(id);
        points.add(new Point2(x, y));
        bounds.union(x, y);
        enclosingCircle = null;
    }

    public void merge(Cluster cluster) {
        ids.addAll(cluster.ids);
        points.addAll(cluster.points);
        // By corners: Rect.union(Rect) ignores an empty rect, and a one-point cluster's is empty.
        bounds.union(cluster.bounds.left, cluster.bounds.top);
        bounds.union(cluster.bounds.right, cluster.bounds.bottom);
        enclosingCircle = null;
    }

    public Circle getEnclosingCircle() {
        if (enclosingCircle == null) {
            enclosingCircle = SmallestEnclosingCircle.enclosingCircle(points);
        }
        return enclosingCircle;
    }

    public int size() {
        return ids.size();
    }

    public List<Integer> getIds() {
        return ids;
    }

    /**
     * This is the center of the bounds, not of the enclosing circle; for example, bounds
     * (0,0,10,4) give (5,2).
     */
    public Point2 getCenterPoint() {
        return new Point2(bounds.exactCenterX(), bounds.exactCenterY());
    }
}
