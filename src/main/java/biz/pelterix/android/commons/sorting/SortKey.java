/*
 * A sort key pairs how to read one key per row with the comparator that orders IndexedValue pairs
 * built from those keys.
 */
package biz.pelterix.android.commons.sorting;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.storage.cursor.pair.IndexedValue;

import java.util.Comparator;

public interface SortKey
{
    Object getSortKey(RecordCursor cursor);
    
    Comparator<? super IndexedValue> getComparator();
}
