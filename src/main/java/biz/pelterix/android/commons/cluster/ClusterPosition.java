/*
 * Mutable pair of a map coordinate and the ObjectRef of the item whose icon a cluster's marker
 * shows.
 */
package biz.pelterix.android.commons.cluster;

import biz.pelterix.storage.model.ObjectRef;

import com.google.android.gms.maps.model.LatLng;

public class ClusterPosition {

    public LatLng position;
    public ObjectRef key;

    public ClusterPosition(LatLng position, ObjectRef key) {
        this.position = position;
        this.key = key;
    }
}
