package eu.brisario.android.commons.collage;

/**
 * Carries no data; its only behaviour is counting as 1.
 */
public class SpacerElement implements Countable {

    @Override
    public int count() {
        return 1;
    }

}
