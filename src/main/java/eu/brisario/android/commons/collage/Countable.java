package eu.brisario.android.commons.collage;

/**
 * Anything that reports its tile kind through kind(): 0 map, 1 photo, 2 text.
 */
public interface Countable {

    public int kind();
}
