/*
 * Wraps a list of Android Location points as a Countable that reports kind 0; the no-argument
 * constructor leaves the list null, so getLocations then returns null.
 */
package eu.brisario.android.commons.collage;

import android.location.Location;

import java.util.List;

public class LocationList implements Countable {

    final List<Location> locations;

    public LocationList() {
        this.locations = null;
    }

    public LocationList(List<Location> locations) {
        this.locations = locations;
    }

    @Override
    public int kind() {
        return 0;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
