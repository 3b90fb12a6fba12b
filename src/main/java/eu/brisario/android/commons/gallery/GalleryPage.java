/*
 * One image in the gallery, holding its own zoom scale and vertical offset. draw clamps or centres
 * that offset against the canvas height and then hands position and scale to an
 * OrientedBitmapDrawer. Measurements come from the drawer and are multiplied by the scale.
 */
package eu.brisario.android.commons.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import eu.brisario.android.commons.image.OrientedBitmapDrawer;

import java.io.IOException;

class GalleryPage {
    static final int TYPE_NORMAL = 1;
    static final int TYPE_MEDIA_CAROUSEL_ITEM = 2;
    private double scale = 1;
    private int offsetY = 0;
    private final OrientedBitmapDrawer drawer;
    private boolean centerVertically;

    GalleryPage(View parent, Uri imageUri, Bitmap fullSizePic, int type) throws IOException {
        drawer = new OrientedBitmapDrawer(parent, imageUri, fullSizePic, type);
        // Carousel items start centred vertically even when taller than the view, instead of
        // pinned to the top.
        centerVertically = (type == TYPE_MEDIA_CAROUSEL_ITEM);
    }

    /**
     * offsetY stays in [canvasHeight - mh, 0] when the page is taller than the canvas. For
     * example, a canvas 1000 high and mh 1600 give the range [-600, 0].
     */
    int draw(Canvas canvas, int left) {
        int mh = measureHeight(canvas.getWidth(), canvas.getHeight());
        // This happens only once per carousel page, on its first draw taller than the canvas:
        // (1000 - 1600) / 2 = -300. The flag is then cleared, so later vertical drags are not
        // undone.
        if (centerVertically && mh > canvas.getHeight()) {
            centerVertically = false;
            offsetY = (canvas.getHeight() - mh) / 2;
        }
        // if scaled version is smaller than view height, draw at center
        if (mh <= canvas.getHeight())
            offsetY = (canvas.getHeight() - mh) / 2;
        // if scaled picture taller than view, draw at top-most
        else if (offsetY > 0)
            offsetY = 0;
        // if scaled picture is taller than view, draw bottom-most position
        else if (offsetY < canvas.getHeight() - mh)
            offsetY = canvas.getHeight() - mh;
        return drawer.draw(canvas, left, offsetY, scale);
    }

    void cancel() {
        drawer.cancel();
    }

    int measureWidth(int parentWidth, int parentHeight) {
        // The + 0.5 rounds half up: scale 1.5 times 333 is 499.5, which becomes 500.
        return (int) (scale * drawer.measureWidth(parentWidth, parentHeight) + 0.5);
    }

    private int measureHeight(int parentWidth, int parentHeight) {
        return (int) (scale * drawer.measureHeight(parentWidth, parentHeight) + 0.5);
    }

    int getOffsetY() {
        return offsetY;
    }

    /**
     * The offset is not clamped here; the next draw pulls it back into range.
     */
    void scrollBy(int dy) {
        offsetY += dy;
    }

    double getScale() {
        return scale;
    }

    /**
     * The factor is cumulative, starting from a scale of 1.
     */
    void scaleBy(double factor) {
        scale *= factor;
    }
}
