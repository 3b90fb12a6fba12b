/*
 * Orders IndexedValue pairs whose values are Doubles, ascending or descending.
 */
package biz.pelterix.android.commons.sorting;

import biz.pelterix.storage.cursor.pair.IndexedValue;

import java.util.Comparator;

class DoubleComparator implements Comparator
{
    private final boolean ascending;
    
    DoubleComparator(boolean ascending)
    {
        this.ascending = ascending;
    }
    
    @Override
    public int compare(Object lhs, Object rhs)
    {
        return compareDoubles((IndexedValue) lhs, (IndexedValue) rhs);
    }
    
    /**
     * Descending swaps the operands. Double.compare puts NaN above every other value; values must
     * be non-null Doubles, or unboxing fails.
     */
    public int compareDoubles(IndexedValue o1, IndexedValue o2)
    {
        if (ascending)
            return Double.compare((Double) o1.value, (Double) o2.value);
        
        return Double.compare((Double) o2.value, (Double) o1.value);
    }
}
