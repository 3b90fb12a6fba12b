package eu.brisario.android.commons.collage;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/*
    A collage row with its ratio, size and URIs.
    It keeps a map of tiles to their count in the row.
  */
class CollageRow {
    private final double ratio;
    private final int size;
    /**
     * putCount on a tile that is already present replaces its count; getCounts returns this live
     * map.
     */
    private final Map<CollageTile, Integer> counts = new HashMap<>();
    /**
     * Kept as passed rather than copied, so the caller's later changes show through getUris.
     */
    private final Uri[] uris;

    CollageRow(double ratio, int size, Uri[] uris) {
        this.ratio = ratio;
        this.size = size;
        this.uris = uris;
    }

    int getSize() {
        return size;
    }

    double getRatio() {
        return ratio;
    }

    void putCount(CollageTile countable, Integer count) {
        counts.put(countable, count);
    }

    Map<CollageTile, Integer> getCounts() {
        return counts;
    }

    Uri[] getUris() {
        return uris;
    }

}
