/*
 * Draws a preview bitmap of a CollageLayout. It fits the layout's width-to-height ratio inside the
 * requested box and fills the background. It then draws each tile as an inset rectangle whose
 * position and size are fractions of the image: kind 0 is translucent green, kind 1 translucent
 * grey, and kind 2 the element's own background color.
 */
package eu.brisario.android.commons.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/*
    Collage renderer makes up an image based on a CollageLayout. It takes a layout and creates an image
    within the given constraints.
  */
public class CollageRenderer {

    public static Bitmap render(CollageLayout layout, int widthRequested, int heightRequested) {

        int widthImage = widthRequested;
        // The height follows from the width and the ratio; ratio 1.5 in a 300x300 box gives
        // 300x200, which fits.
        int heightImage = (int)Math.round(widthRequested / layout.getRatio());

        // When the width-based height is too tall, the height is pinned instead: ratio 1.5 in a
        // 300x100 box gives width round(100*1.5)=150 and height 100.
        if (heightImage > heightRequested) {
            widthImage = (int)Math.round(heightRequested * layout.getRatio());
            heightImage = heightRequested;
        }
        // Both sides must round to at least 1, or createBitmap throws IllegalArgumentException;
        // width 1 with ratio 3 gives height 0.
        Bitmap bitmap = Bitmap.createBitmap(widthImage, heightImage, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.argb(170, 255, 255, 255));
        Paint paintPhoto = new Paint();
        paintPhoto.setColor(Color.argb(170, 0, 255, 0));
        Paint paintTextPhoto = new Paint();
        paintTextPhoto.setColor(Color.argb(102, 102, 102, 102));

        for (CollageTile tile: layout.getTiles()) {
            // Tiles are drawn in list order, so later tiles cover earlier ones; kinds other
            // than 0, 1 and 2 draw nothing.
            switch (tile.getType().kind()) {
                case 0:
                    // Tile values scale by the image size, so left 0.5 and width 0.25 on a
                    // 300-pixel-wide image span x 150 to 225.
                    RectF photo = new RectF(
                            (float) (tile.getLeft() * widthImage),
                            (float) (tile.getTop() * heightImage),
                            (float) (tile.getLeft() * widthImage + tile.getWidth() * widthImage),
                            (float) (tile.getTop() * heightImage + tile.getHeight() * heightImage));
                    // Shrinking each side by one pixel leaves a two-pixel gap between tiles that
                    // share an edge.
                    photo.inset(1, 1);
                    canvas.drawRect(photo, paintPhoto);
                    break;
                // text background in the element's color at half its alpha
                case 2:
                    Paint paintText = new Paint();
                    // Kind 2 must come from a TextElement; any other type throws
                    // ClassCastException here.
                    paintText.setColor(((TextElement) tile.getType()).getBackgroundColor());
                    // setColor also set the alpha, so this halves the element's own alpha; integer
                    // division turns 255 into 127.
                    paintText.setAlpha(paintText.getAlpha() / 2);
                    RectF textBackground = new RectF(
                            (float) (tile.getLeft() * widthImage),
                            (float) (tile.getTop() * heightImage),
                            (float) (tile.getLeft() * widthImage + tile.getWidth() * widthImage),
                            (float) (tile.getTop() * heightImage + tile.getHeight() * heightImage));
                    textBackground.inset(1, 1);
                    canvas.drawRect(textBackground, paintText);
                    break;
                case 1:
                    RectF rect = new RectF(
                            (float) (tile.getLeft() * widthImage),
                            (float) (tile.getTop() * heightImage),
                            (float) (tile.getLeft() * widthImage + tile.getWidth() * widthImage),
                            (float) (tile.getTop() * heightImage + tile.getHeight() * heightImage));
                    rect.inset(1, 1);
                    canvas.drawRect(rect, paintTextPhoto);
                    break;
            }
        }

        return bitmap;
    }

}
