package biz.pelterix.android.commons.cluster;

/**
 * A cluster map that can also report a distance in metres.
 */
public interface ZoomClusterMap extends ClusterMap {

    Double getDistance();
}
