/*
 * A sort key that orders rows by ascending longitude, the order LocationCursor.findRange searches.
 */
package biz.pelterix.android.commons.sorting;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.storage.cursor.pair.IndexedValue;

import java.util.Comparator;

public class LongitudeSortKey implements SortKey
{
    @Override
    public Object getSortKey(RecordCursor cursor)
    {
        return cursor.getLongitude();
    }

    @Override
    public Comparator<? super IndexedValue> getComparator()
    {
        return new DoubleComparator(true);
    }
}
