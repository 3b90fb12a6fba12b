package biz.pelterix.android.commons.cluster;

/**
 * A cluster map that can also report its current zoom level.
 */
public interface ZoomClusterMap extends ClusterMap {

    Double getZoom();
}
