/*
 * Orders IndexedValue pairs whose values are Strings, without regard to case, ascending or
 * descending.
 */
package biz.pelterix.android.commons.sorting;

import biz.pelterix.storage.cursor.pair.IndexedValue;

import java.util.Comparator;

class StringComparator implements Comparator
{
    final boolean ascending;

    StringComparator(boolean ascending)
    {
        this.ascending = ascending;
    }
    
    @Override
    public int compare(Object o1, Object o2)
    {
        return compareStrings((IndexedValue) o1, (IndexedValue) o2);
    }

    /**
     * Descending swaps the operands; values must be non-null Strings.
     */
    public int compareStrings(IndexedValue o1, IndexedValue o2)
    {
        if (ascending)
            return ((String)o1.value).compareToIgnoreCase((String) o2.value);
        return ((String) o2.value).compareToIgnoreCase((String) o1.value);
    }
}
