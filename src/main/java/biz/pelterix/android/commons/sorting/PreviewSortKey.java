/*
 * A sort key that orders rows by modified time, compared as longs.
 */
package biz.pelterix.android.commons.sorting;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.storage.cursor.pair.IndexedValue;

import java.util.Comparator;

public class PreviewSortKey implements SortKey
{
    private final boolean ascending;
    
    public PreviewSortKey(boolean ascending)
    {
        this.ascending = ascending;
    }
    
    @Override
    public Object getSortKey(RecordCursor cursor)
    {
        return cursor.getModifiedTime();
    }

    @Override
    public Comparator<? super IndexedValue> getComparator()
    {
        // The flag is negated because LongComparator takes a descending flag.
        return new LongComparator(!ascending);
    }
}
