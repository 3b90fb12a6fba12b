/*
 * A record cursor that reads latitude and longitude from the columns named "latitude" and
 * "longitude" and finds position ranges by longitude. findRange binary-searches over positions, so
 * the rows must already be in ascending longitude order. The searches move the cursor, leaving it
 * on the last position probed.
 */
package biz.pelterix.android.commons.sorting;

import biz.pelterix.android.commons.cache.RecordCursor;
import eu.brisario.commons.geo.GeoPoint;
import eu.brisario.geom.Pair;

public class LocationCursor extends RecordCursor
{
    private final int latitudeIndex;
    private final int longitudeIndex;
    
    public LocationCursor(RecordCursor cursor)
    {
        super(cursor);
        
        latitudeIndex = cursor.getColumnIndex("latitude");
        longitudeIndex = cursor.getColumnIndex("longitude");
    }

    @Override
    public Double getLatitude()
    {
        return cursor.getDouble(latitudeIndex);
    }

    @Override
    public Double getLongitude()
    {
        return cursor.getDouble(longitudeIndex);
    }
    
    @Override
    public GeoPoint getGeoPoint()
    {
        return new GeoPoint(cursor.getDouble(latitudeIndex), cursor.getDouble(longitudeIndex));
    }

    /**
     * Returns an inclusive pair of positions, or null. When longitude1 > longitude2 the range
     * wraps: with longitudes [-170, -10, 20, 170], the range 160 to -160 gives (3, 0), meaning
     * position 3 to the end and then position 0.
     */
    public Pair findRange(double longitude1, double longitude2)
    {
        int index1 = findFirstLongitudeAtOrAbove(longitude1);
        int index2 = findLastLongitudeAtOrBelow(longitude2);
        // A normal range needs index1 <= index2. For example, 25 to 30 on the data above gives
        // index1 3 and index2 2, so the result is null.
        if (index1 != -1 && index2 != -1 && (longitude1 > longitude2 || index1 <= index2))
            return new Pair(index1, index2);
        
        // range wrapping around the end of the longitude order
        if (longitude1 > longitude2)
        {
            // A wrapping range where only one side matches. On the same data, 160 to -175 finds
            // index1 3 and no index2, giving (3, 3).
            if (index1 != -1 && index2 == -1)
                return new Pair(index1, getCount() - 1);
            if (index1 == -1 && index2 != -1)
                return new Pair(0, index2);
        }
        
        return null;
    }
    
    /**
     * Binary search for the last position whose longitude is <= the target, or -1. With [-170,
     * -10, 20, 170] and target 30, the guesses are 2, 3 and 2, and the search returns 2.
     */
    private int findLastLongitudeAtOrBelow(double longitude)
    {
        if (getCount() == 0)
            return -1;

        Pair area = new Pair(0, getCount() - 1);
        while (true)
        {
            // The guess rounds up because the else branch sets first to guess; rounding down would
            // leave a two-position area unchanged and loop forever.
            int guess = area.first + ((area.second - area.first + 1) / 2);
            moveToPosition(guess);
            if (cursor.getDouble(longitudeIndex) > longitude)
                area.second = guess - 1;
            else
                area.first = guess;

            // If every longitude is above the target, second drops to -1 and the result is -1.
            if (area.second < area.first)
                return (area.second < 0) ? -1 : area.second;

            if (area.first == guess && area.second == guess)
                return guess;
        }
    }
    
    /**
     * Binary search for the first position whose longitude is >= the target, or -1; it mirrors the
     * search above.
     */
    private int findFirstLongitudeAtOrAbove(double longitude)
    {
        if (getCount() == 0)
            return -1;

        Pair area = new Pair(0, getCount() - 1);
        while (true)
        {
            // The guess rounds down here because the else branch sets second to guess.
            int guess = area.first + ((area.second - area.first) / 2);
            moveToPosition(guess);
            if (cursor.getDouble(longitudeIndex) < longitude)
                area.first = guess + 1;
            else
                area.second = guess;

            // If first reaches the count, every longitude is below the target.
            if (area.first > area.second)
                return (area.first >= getCount()) ? -1 : area.first;

            if (area.first == guess && area.second == guess)
                return guess;
        }
    }
}
