/*
 * A sort key that orders rows by distance from an origin point, using DoubleComparator.
 */
package biz.pelterix.android.commons.sorting;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.storage.cursor.pair.IndexedValue;
import eu.brisario.commons.geo.GeoPoint;

import java.util.Comparator;

public class DistanceSortKey implements SortKey
{
    private final GeoPoint origin;
    private final boolean ascending;

    public DistanceSortKey(GeoPoint origin, boolean ascending)
    {
        this.origin = origin;
        this.ascending = ascending;
    }

    @Override
    public Object getSortKey(RecordCursor cursor)
    {
        Double distance;
        // With no origin, or a row without a point, the distance is Double.MAX_VALUE, so such rows
        // come last when ascending and first when descending; with no origin every row ties.
        if (origin == null)
        {
            distance = Double.MAX_VALUE;
        }
        else
        {
            GeoPoint current = cursor.getGeoPoint();
            if (current == null)
                distance = Double.MAX_VALUE;
            else
                distance = GeoPoint.distance(current, origin);
        }
        return distance;
    }

    @Override
    public Comparator<? super IndexedValue> getComparator()
    {
        return new DoubleComparator(ascending);
    }
}
