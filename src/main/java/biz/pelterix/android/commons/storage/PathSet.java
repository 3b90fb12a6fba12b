package biz.pelterix.android.commons.storage;

import java.util.Collection;
import java.util.HashSet;

/**
 * Three string sets; HashSet drops duplicates. merge adds another set's entries into this one and
 * leaves the other unchanged.
 */
class PathSet {
    final Collection<String> paths = new HashSet<>();
    final Collection<String> names = new HashSet<>();
    final Collection<String> extras = new HashSet<>();

    void merge(PathSet pathSet) {
        paths.addAll(pathSet.paths);
        names.addAll(pathSet.names);
        extras.addAll(pathSet.extras);
    }

    void addPath(String path) {
        paths.add(path);
    }

    void addExtra(String extra) {
        extras.add(extra);
    }

    void addName(String name) {
        names.add(name);
    }
}
