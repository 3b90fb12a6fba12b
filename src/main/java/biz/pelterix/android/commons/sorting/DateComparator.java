/*
 * Orders IndexedValue pairs whose values are Dates or null, ascending or descending.
 */
package biz.pelterix.android.commons.sorting;

import biz.pelterix.storage.cursor.pair.IndexedValue;

import java.util.Comparator;
import java.util.Date;

class DateComparator implements Comparator
{
    private final boolean ascending;
    
    DateComparator(boolean ascending)
    {
        this.ascending = ascending;
    }
    
    @Override
    public int compare(Object lhs, Object rhs)
    {
        return compareDates((IndexedValue) lhs, (IndexedValue) rhs);
    }
    
    /**
     * Nulls count as earliest: first when ascending, last when descending, and two nulls are
     * equal. For example, ascending puts a null before any date, while descending returns 1 for
     * (null, date), which moves the null after it.
     */
    public int compareDates(IndexedValue o1, IndexedValue o2)
    {
        if (ascending)
        {
            if (o1.value != null && o2.value != null)
                return ((Date) o1.value).compareTo((Date) o2.value);
            if (o1.value == null && o2.value != null)
                return -1;
            if (o1.value != null && o2.value == null)
                return 1;
            return 0;
        }
        if (o1.value != null && o2.value != null)
            return ((Date) o2.value).compareTo((Date) o1.value);
        if (o1.value == null && o2.value != null)
            return 1;
        if (o1.value != null && o2.value == null)
            return -1;
        return 0;
    }
}
