package eu.brisario.android.commons.collage;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/*
    A collage row with its ratio, background color and URIs.
    It keeps a map of tiles to their photo index in the row.
  */
class CollageRow {
    private final double ratio;
    private final int backgroundColor;
    /**
     * putPhotoIndex on a tile that is already present replaces its index; getPhotoIndices returns this live
     * map.
     */
    private final Map<CollageTile, Integer> photoIndices = new HashMap<>();
    /**
     * Kept as passed rather than copied, so the caller's later changes show through getUris.
     */
    private final Uri[] uris;

    CollageRow(double ratio, int backgroundColor, Uri[] uris) {
        this.ratio = ratio;
        this.backgroundColor = backgroundColor;
        this.uris = uris;
    }

    int getBackgroundColor() {
        return backgroundColor;
    }

    double getRatio() {
        return ratio;
    }

    void putPhotoIndex(CollageTile tile, Integer index) {
        photoIndices.put(tile, index);
    }

    Map<CollageTile, Integer> getPhotoIndices() {
        return photoIndices;
    }

    Uri[] getUris() {
        return uris;
    }

}
