/*
 * A sort key that reads each row's date in the given time zone and orders rows with
 * DateComparator.
 */
package biz.pelterix.android.commons.sorting;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.storage.cursor.pair.IndexedValue;
import eu.brisario.files.FileException;

import java.util.Comparator;
import java.util.TimeZone;

public class DateSortKey implements SortKey
{
    private final boolean ascending;
    private final TimeZone timeZone;

    public DateSortKey(boolean sortAscending, TimeZone timeZone)
    {
        ascending = sortAscending;
        this.timeZone = timeZone;
    }

    @Override
    public Object getSortKey(RecordCursor cursor)
    {
        try
        {
            // A row whose date fails to read gets a null key, which DateComparator puts first when
            // ascending and last when descending.
            return cursor.getDate(timeZone);
        }
        catch (FileException e)
        {
            return null;
        }
    }

    @Override
    public Comparator<? super IndexedValue> getComparator()
    {
        return new DateComparator(ascending);
    }
}
