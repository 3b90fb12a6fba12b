/*
 * A sort key that orders rows by their description text, compared without regard to case.
 */
package biz.pelterix.android.commons.sorting;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.storage.cursor.pair.IndexedValue;

import java.util.Comparator;

public class NameSortKey implements SortKey
{
    private final boolean ascending;
    
    public NameSortKey(boolean ascending)
    {
        this.ascending = ascending;
    }
    
    @Override
    public Object getSortKey(RecordCursor cursor)
    {
        // The key is the text of the row's description; StringComparator casts it to String.
        return cursor.getDescription().getText();
    }

    @Override
    public Comparator<? super IndexedValue> getComparator()
    {
        return new StringComparator(ascending);
    }
}
