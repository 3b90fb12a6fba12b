/*
 * Orders IndexedValue pairs whose values are Longs; the constructor flag asks for descending
 * order.
 */
package biz.pelterix.android.commons.sorting;

import biz.pelterix.storage.cursor.pair.IndexedValue;

import java.util.Comparator;

class LongComparator implements Comparator
{
    private final boolean descending;
    
    LongComparator(boolean descending)
    {
        this.descending = descending;
    }
    
    @Override
    public int compare(Object lhs, Object rhs)
    {
        return compareLongs((IndexedValue) lhs, (IndexedValue) rhs);
    }
    
    /**
     * Equal values return 0 first; otherwise descending gives -1 when the left is larger. Values
     * must be non-null Longs, or unboxing fails.
     */
    public int compareLongs(IndexedValue o1, IndexedValue o2)
    {
        long left = (Long) o1.value;
        long right = (Long) o2.value;
        if (left == right)
            return 0;
        
        if (descending)
            return (right < left) ? -1 : 1;
        
        return (left > right) ? 1 : -1;
    }
}
