/*
 * Shows the rows of a wrapped cursor in another order without copying them. The order array maps
 * each sorted position to a row of the wrapped cursor and starts as the identity. sortBy reads a
 * key for every row, sorts the keys, and rewrites the array. The moves keep their own position and
 * move the wrapped cursor to the mapped row, while count is fixed when the cursor is built.
 */
package biz.pelterix.android.commons.sorting;

import android.database.Cursor;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.storage.cursor.pair.IndexedValue;

import java.util.Arrays;

public class SortedCursor extends RecordCursor
{
    private final int count;
    // maps sorted positions to rows of the wrapped cursor
    private final int[] order;
    /**
     * -1 means before the first row and count means after the last, as in Cursor.
     */
    private int position = -1;

    public SortedCursor(Cursor cursor)
    {
        super(cursor);
        count = cursor.getCount();
        order = new int[count];
        for (int i = count - 1; i >= 0; --i)
            order[i] = i;
    }

    @Override
    public boolean moveToFirst()
    {
        boolean result;
        if (count == 0)
            result = false;
        else
        {
            position = 0;
            result = cursor.moveToPosition(order[0]);
        }
        return result;
    }

    @Override
    public boolean moveToLast()
    {
        boolean result;
        if (count == 0)
            result = false;
        else
        {
            position = count - 1;
            result = cursor.moveToPosition(order[position]);
        }
        return result;
    }

    @Override
    public boolean moveToPosition(int position)
    {
        boolean result;
        // Positions outside -1 to count are refused and leave the position as it was.
        if (position >= 0 && position < count)
        {
            this.position = position;
            result = cursor.moveToPosition(order[position]);
        }
        else if (position == -1 || position == count)
        {
            // Boundary positions go to the wrapped cursor unmapped, so it also sits before the
            // first or after the last row.
            this.position = position;
            result = cursor.moveToPosition(position);
        }
        else
        {
            result = false;
        }
        return result;
    }

    @Override
    public boolean moveToNext()
    {
        boolean result;
        // Past the end, the position stays at count and the wrapped cursor moves after its last
        // row, so isAfterLast holds.
        if (position + 1 < count)
        {
            ++position;
            result = cursor.moveToPosition(order[position]);
        }
        else
        {
            position = count;
            cursor.moveToPosition(position);
            result = false;
        }
        return result;
    }

    @Override
    public int getPosition()
    {
        return position;
    }

    @Override
    public boolean isAfterLast()
    {
        return position == count;
    }

    @Override
    public int getCount()
    {
        return count;
    }

    /**
     * Keys are read through this cursor while the wrapped cursor sits on row i, so i is the row
     * stored with each key. Arrays.sort on objects is stable, so tied keys keep row order: keys
     * "b", "a", "c" sorted ascending give order [1, 0, 2].
     */
    public void sortBy(SortKey sortKey)
    {
        IndexedValue[] keys = new IndexedValue[count];

        // This moves the wrapped cursor but not the position field, so callers must move again
        // before reading rows.
        cursor.moveToFirst();
        for (int i = 0; i < count; ++i)
        {
            IndexedValue indexAndKey = new IndexedValue(sortKey.getSortKey(this), i);
            keys[i] = indexAndKey;
            cursor.moveToNext();
        }

        Arrays.sort(keys, sortKey.getComparator());

        for (int i = 0; i < count; ++i)
            order[i] = keys[i].index;
    }
}
