package eu.brisario.android.commons.collage;

/**
 * Carries no data; its only behaviour is reporting kind 1.
 */
public class SpacerElement implements Countable {

    @Override
    public int kind() {
        return 1;
    }

}
