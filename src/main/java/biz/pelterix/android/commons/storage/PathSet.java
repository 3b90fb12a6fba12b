/*
 * Collects found paths, failed paths and failed locations in three de-duplicating sets. merge adds
 * all three sets of another PathSet into this one and leaves the argument unchanged.
 */
package biz.pelterix.android.commons.storage;

import java.util.Collection;
import java.util.HashSet;

class PathSet {
    final Collection<String> paths = new HashSet<>();
    final Collection<String> failedPaths = new HashSet<>();
    final Collection<String> failedLocations = new HashSet<>();

    void merge(PathSet pathSet) {
        paths.addAll(pathSet.paths);
        failedPaths.addAll(pathSet.failedPaths);
        failedLocations.addAll(pathSet.failedLocations);
    }

    void addPath(String path) {
        paths.add(path);
    }

    void addFailedLocation(String location) {
        failedLocations.add(location);
    }

    void addFailedPath(String path) {
        failedPaths.add(path);
    }
}
