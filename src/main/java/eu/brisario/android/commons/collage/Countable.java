package eu.brisario.android.commons.collage;

/**
 * Anything that reports an int count through count().
 */
public interface Countable {

    public int count();
}
