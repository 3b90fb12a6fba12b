/*
 * Contract for a map that attaches to a GoogleMap, refreshes with type and reloaded/moved flags,
 * and toggles clustering.
 */
package biz.pelterix.android.commons.cluster;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

public interface ClusterMap {

    void attach(GoogleMap map);

    void refresh(int mapType, boolean reloaded, boolean moved);

    void setClustering(boolean enabled);

    LatLngBounds getVisibleBounds();
}
