/*
 * Holds one collage tile: its counted element type, plus left, top, width and height.
 * CollageRenderer multiplies these by the image size, so they act as fractions of the image.
 */
package eu.brisario.android.commons.collage;

public class CollageTile {

    private final Countable type;
    private double width;
    private double height;
    private double left;
    private double top;

    public CollageTile(Countable type, double left, double top, double width, double height) {
        this.type = type;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    double getWidth() {
        return width;
    }

    double getHeight() {
        return height;
    }

    double getLeft() {
        return left;
    }

    double getTop() {
        return top;
    }

    Countable getType() {
        return type;
    }

}
