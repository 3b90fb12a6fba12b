/*
 * Fields are final. ClusterRenderer keeps at most one RenderRequest in pending while a render
 * runs, and a newer call replaces it. A request with RECYCLE_CODE mode only clears markers.
 */
package biz.pelterix.android.commons.cluster;

import biz.pelterix.android.commons.cache.CursorHolder;
import biz.pelterix.data.store.FolderStore;

import com.google.android.gms.maps.GoogleMap;

class RenderRequest {

    final GoogleMap map;
    final FolderStore clusterSource;
    final CursorHolder dataSource;
    final int mode;

    RenderRequest(GoogleMap map, FolderStore clusterSource, CursorHolder dataSource, int mode) {
        this.map = map;
        this.clusterSource = clusterSource;
        this.dataSource = dataSource;
        this.mode = mode;
    }
}
