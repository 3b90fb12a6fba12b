package eu.brisario.android.commons.collage;

import android.graphics.Typeface;

/**
 * Text tile settings, all set once in the constructor and never changed.
 */
public class TextElement implements Countable {

    final String text;
    final int textColor;
    final float textSize;
    final Typeface typeface;
    final int backgroundColor;
    final int gravity;

    /**
     * Create element holding a text
     *
     * @param text the text to display
     * @param textColor the color of the text
     * @param textSize the size of the text
     * @param typeface the used typeface
     * @param backgroundColor the color of the background
     * @param gravity the gravity of the text (TextView.setGravity)
     */
    public TextElement(String text, int textColor, float textSize, Typeface typeface, int backgroundColor, int gravity) {
        this.text = text;
        this.textColor = textColor;
        this.textSize = textSize;
        this.typeface = typeface;
        this.backgroundColor = backgroundColor;
        this.gravity = gravity;
    }

    String getText() {
        return text;
    }

    /**
     * Reports kind 2, a text tile.
     */
    @Override
    public int kind() {
        return 2;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getGravity() {
        return gravity;
    }

}
