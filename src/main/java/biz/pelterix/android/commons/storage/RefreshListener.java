/*
 * Declares a single callback, onRefresh, with no arguments and no result.
 */
package biz.pelterix.android.commons.storage;

public interface RefreshListener {
    void onRefresh();
}
