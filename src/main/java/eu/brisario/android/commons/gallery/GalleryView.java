/*
 * Shows a horizontally swipeable, zoomable strip of images from an ImageSource, using three
 * GalleryPage slots: previous, current and next. Every touch event goes through a
 * ScaleGestureDetector and a GestureDetector first. onTouch then drags the current page, while
 * onScale and onDoubleTap zoom it through zoomAt. Lifting a drag sets swipePending, so the next
 * onDraw decides whether to move to a neighbour. onDraw places the neighbours 20 pixels either
 * side of the current page and passes the view size to a GalleryRedrawer. While motionMode is 0,
 * the redrawer eases centerBitmapPosX back into range and invalidates again. Listeners are told of
 * index changes and single taps.
 */
package eu.brisario.android.commons.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import eu.brisario.android.commons.image.ImageSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class GalleryView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    /**
     * GalleryRedrawer only animates while this is 0. ACTION_UP checks for a swipe only when the
     * mode is 1.
     */
    private int motionMode = 0; // 0 = nothing, 1 = drag, 2 = scale
    /**
     * Left edge, in view pixels, of the current page. It goes negative when a zoomed page is wider
     * than the view.
     */
    private int centerBitmapPosX = 0;
    /**
     * Centring needs the canvas width, which is only known inside onDraw, so it is deferred to the
     * next draw.
     */
    private boolean recenterPending = true;
    private boolean swipePending = false;
    /**
     * Slot 1 is the current page, 0 the previous and 2 the next. The neighbour slots are null at
     * either end of the list, and all are null until a supplier is set.
     */
    private final GalleryPage[] pages = new GalleryPage[3];
    private PointF touchPoint = new PointF();
    private PointF scaleFocus = new PointF();
    private ImageSource mediaSupplier = null;
    /**
     * Integer.MIN_VALUE marks "no index yet". It is also what setMediaSupplierAt reports as the
     * old index.
     */
    private int currentIndex = Integer.MIN_VALUE;
    private final GalleryRedrawer redrawer;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final Collection<GalleryListener> listeners = new ArrayList<GalleryListener>();
    private final int pageType;
    private final int pagingTouchSlop;

    /**
     * pageType is passed to every page createPage builds. The redrawer thread starts here and
     * holds the view only through a weak reference.
     */
    public GalleryView(Context context, int pageType) {
        super(context);
        redrawer = new GalleryRedrawer(this);
        this.pageType = pageType;
        pagingTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        gestureDetector = new GestureDetector(getContext(), this);
        setOnTouchListener(this);
        pages[0] = null;
        pages[1] = null;
        pages[2] = null;
    }

    /**
     * Views created with an AttributeSet always use TYPE_NORMAL pages.
     */
    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        redrawer = new GalleryRedrawer(this);
        this.pageType = GalleryPage.TYPE_NORMAL;
        pagingTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        gestureDetector = new GestureDetector(getContext(), this);
        setOnTouchListener(this);
        pages[0] = null;
        pages[1] = null;
        pages[2] = null;
    }

    public GalleryView(Context context) {
        this(context, GalleryPage.TYPE_NORMAL);
    }

    public void addListener(GalleryListener listener) {
        listeners.add(listener);
    }

    /**
     * With an index outside [0, count), the supplier is still stored, but the pages, the index and
     * the listeners are left untouched.
     */
    public void setMediaSupplierAt(ImageSource mediaSupplier, int index) {
        this.mediaSupplier = mediaSupplier;
        if (index >= 0 && index < mediaSupplier.getCount()) {
            currentIndex = index;
            if (pages[0] != null)
                pages[0].cancel();
            if (pages[1] != null)
                pages[1].cancel();
            if (pages[2] != null)
                pages[2].cancel();
            if (currentIndex > 0)
                pages[0] = createPage(currentIndex - 1);
            else
                pages[0] = null;
            pages[1] = createPage(currentIndex);
            if (currentIndex + 1 < mediaSupplier.getCount())
                pages[2] = createPage(currentIndex + 1);
            else
                pages[2] = null;
            recenterPending = true;
            invalidate();
            // The old index is reported as Integer.MIN_VALUE because the whole source has been
            // replaced.
            for (GalleryListener listener : listeners)
                listener.onIndexChanged(Integer.MIN_VALUE, currentIndex);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public ImageSource getMediaSupplier() {
        return mediaSupplier;
    }

    int getMotionMode() {
        return motionMode;
    }

    GalleryPage getCenterPage() {
        return pages[1];
    }

    int getCenterBitmapPosX() {
        return centerBitmapPosX;
    }

    void scrollBy(int dx) {
        centerBitmapPosX += dx;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // nothing to draw without a current image
        if (pages[1] == null)
            return;

        // This is captured before a swipe can change currentIndex, so listeners get the correct
        // old value.
        int oldIndex = currentIndex;
        final int viewWidth = canvas.getWidth();
        final int viewHeight = canvas.getHeight();
        final int bmw = pages[1].measureWidth(viewWidth, viewHeight);
        // Each page sits in a slot at least as wide as the view. A narrower page is centred in its
        // slot, with a margin of (dw - bmw) / 2 on each side.
        final int dw = Math.max(bmw, viewWidth);

        // re-center picture horizontally when a new image has been set
        if (recenterPending) {
            // For example, a view 1080 wide and a page 720 wide give a left edge of 180.
            centerBitmapPosX = (viewWidth - bmw) / 2;
            recenterPending = false;
        }

        // if current image was dragged off enough, bring on the next or previous
        // image
        if (swipePending) {
            swipePending = false;
            // if dragged right beyond the paging slop, show the previous image
            if (centerBitmapPosX - (dw - bmw) / 2 > pagingTouchSlop && currentIndex > 0 && pages[0] != null) {
                currentIndex -= 1;
                final int bmwl = pages[0].measureWidth(viewWidth, viewHeight);
                final int dwl = Math.max(bmwl, viewWidth);
                // The same formula as leftBitmapPosX below, so the page that was on the left keeps
                // its screen position across the switch. The redrawer then eases it into place.
                centerBitmapPosX = centerBitmapPosX - (dw - bmw) / 2 - 20 - dwl + (dwl - bmwl) / 2;
                if (pages[2] != null)
                    pages[2].cancel();
                // The slots rotate right. The old next page is cancelled and dropped, the old
                // current becomes next, and only the new previous page is created.
                pages[2] = pages[1];
                pages[1] = pages[0];
                if (currentIndex > 0)
                    pages[0] = createPage(currentIndex - 1);
                else
                    pages[0] = null;
                for (GalleryListener listener : listeners) {
                    listener.onIndexChanged(oldIndex, currentIndex);
                }
            } // if dragged left beyond the paging slop, show the next image
            else if (centerBitmapPosX + bmw + (dw - bmw) / 2 - viewWidth < -pagingTouchSlop &&
                    currentIndex + 1 < mediaSupplier.getCount() && pages[2] != null) {
                currentIndex += 1;
                final int bmwr = pages[2].measureWidth(viewWidth, viewHeight);
                final int dwr = Math.max(bmwr, viewWidth);
                // This mirrors rightBitmapPosX below, so the page that was on the right does not
                // jump when it becomes current.
                centerBitmapPosX = centerBitmapPosX + bmw + (dw - bmw) / 2 + 20 + (dwr - bmwr) / 2;
                if (pages[0] != null)
                    pages[0].cancel();
                pages[0] = pages[1];
                pages[1] = pages[2];
                if (currentIndex + 1 < mediaSupplier.getCount())
                    pages[2] = createPage(currentIndex + 1);
                else
                    pages[2] = null;
                for (GalleryListener listener : listeners) {
                    listener.onIndexChanged(oldIndex, currentIndex);
                }
            }
        }

        pages[1].draw(canvas, centerBitmapPosX);

        // draw previous image, if it exists
        if (pages[0] != null) {
            int leftBitmapPosX;
            {
                final int bmwl = pages[0].measureWidth(viewWidth, viewHeight);
                final int dwl = Math.max(bmwl, viewWidth);
                // This is re-measured because the swipe branch above may have put a different page
                // into slot 1.
                final int bmw2 = pages[1].measureWidth(viewWidth, viewHeight);
                final int dw2 = Math.max(bmw2, viewWidth);
                // The previous slot ends 20 pixels left of the current slot. Its page is then
                // centred inside it.
                leftBitmapPosX =
                        centerBitmapPosX - (dw2 - bmw2) / 2 - 20 - dwl + (dwl - bmwl) / 2;
            }
            pages[0].draw(canvas, leftBitmapPosX);
        }

        // draw next image
        if (pages[2] != null) {
            int rightBitmapPosX;
            {
                final int bmwr = pages[2].measureWidth(viewWidth, viewHeight);
                final int dwr = Math.max(bmwr, viewWidth);
                final int bmw2 = pages[1].measureWidth(viewWidth, viewHeight);
                final int dw2 = Math.max(bmw2, viewWidth);
                // The next slot starts 20 pixels right of the current slot's right edge.
                rightBitmapPosX =
                        centerBitmapPosX + bmw2 + (dw2 - bmw2) / 2 + 20 + (dwr - bmwr) / 2;
            }
            pages[2].draw(canvas, rightBitmapPosX);
        }

        // This stores the canvas size the redrawer measures with and signals it. The redrawer
        // posts a check that scrolls 40% of the remaining distance and invalidates, which calls
        // onDraw and signals again. Each frame of the settling animation is therefore started by
        // the previous draw.
        redrawer.setViewSize(viewWidth, viewHeight);
    }

    @Override
    public boolean performClick() {
        // Called from ACTION_UP in onTouch. It reports the click as handled whatever super
        // returns.
        super.performClick();
        return true;
    }

    /**
     * Requires setMediaSupplierAt to have been called, since it reads the supplier's count. Moving
     * to an adjacent index reuses two loaded pages; for example, going from 5 to 6 cancels page 4,
     * shifts 5 and 6 left and creates only 7. Any other in-range index, including the current one,
     * rebuilds all three slots. Returns false and changes nothing when the index is out of range.
     */
    public boolean goToIndex(int index) {
        int oldIndex = currentIndex;
        if (index >= 0 && index < mediaSupplier.getCount()) {
            if (index == currentIndex - 1) {
                currentIndex -= 1;
                if (pages[2] != null)
                    pages[2].cancel();
                pages[2] = pages[1];
                pages[1] = pages[0];
                if (currentIndex > 0)
                    pages[0] = createPage(currentIndex - 1);
                else
                    pages[0] = null;
            } else if (index == currentIndex + 1) {
                currentIndex += 1;
                if (pages[0] != null)
                    pages[0].cancel();
                pages[0] = pages[1];
                pages[1] = pages[2];
                if (currentIndex + 1 < mediaSupplier.getCount())
                    pages[2] = createPage(currentIndex + 1);
                else
                    pages[2] = null;
            } else {
                currentIndex = index;
                if (pages[0] != null)
                    pages[0].cancel();
                if (pages[1] != null)
                    pages[1].cancel();
                if (pages[2] != null)
                    pages[2].cancel();
                if (currentIndex > 0)
                    pages[0] = createPage(currentIndex - 1);
                else
                    pages[0] = null;
                pages[1] = createPage(currentIndex);
                if (currentIndex + 1 < mediaSupplier.getCount())
                    pages[2] = createPage(currentIndex + 1);
                else
                    pages[2] = null;
            }
            // The new current page is centred on the next draw, whichever branch ran.
            recenterPending = true;
            invalidate();
            for (GalleryListener listener : listeners)
                listener.onIndexChanged(oldIndex, currentIndex);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Both detectors see the event before the switch below, so their callbacks run before this
        // method updates motionMode.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // getAction is compared unmasked, so events for a second pointer match no case.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only from idle, so touching down during a pinch does not switch
                // modes.
                if (motionMode == 0) {
                    motionMode = 1;
                    touchPoint.set(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                view.performClick();
                if (motionMode == 1) {
                    motionMode = 0;
                    // onDraw consumes this flag and decides whether the drag went far enough to
                    // change pages.
                    swipePending = true;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: the drag ends without a page change.
                if (motionMode == 1) {
                    motionMode = 0;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionMode == 1) {
                    // Horizontal movement shifts the whole strip. Vertical movement goes to the
                    // current page's offset, which its next draw clamps.
                    centerBitmapPosX += event.getX() - touchPoint.x;
                    if (pages[1] != null)
                        pages[1].scrollBy((int) (event.getY() - touchPoint.y));
                    touchPoint.set(event.getX(), event.getY());
                    invalidate();
                }
                break;
        }
        // Every event is consumed, so this view receives the whole gesture.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Mode 2 stops the redrawer from re-centring during a pinch and keeps ACTION_MOVE from
        // dragging.
        motionMode = 2;
        scaleFocus.set(detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (pages[1] != null) {
            zoomAt(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
            // The focus point's movement pans the page, so a pinch can move and zoom at the same
            // time.
            centerBitmapPosX += detector.getFocusX() - scaleFocus.x;
            if (pages[1] != null)
                pages[1].scrollBy((int) (detector.getFocusY() - scaleFocus.y));
            scaleFocus.set(detector.getFocusX(), detector.getFocusY());
            invalidate();
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Returning to idle lets the redrawer settle the zoomed page.
        motionMode = 0;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (pages[1] != null) {
            for (GalleryListener listener : listeners)
                listener.onTap();
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (pages[1] != null) {
            float scale;
            // A double tap toggles between scale 1 and scale 4. At 2, the factor is 4 / 2 = 2,
            // giving 4. At 4, the factor is 1 / 4, giving 1.
            if (pages[1].getScale() >= 3.99)
                scale = (float) (1.0 / pages[1].getScale());
            else
                scale = (float) (4.0 / pages[1].getScale());
            zoomAt(e.getX(), e.getY(), scale);
            motionMode = 0;
            invalidate();
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // The GestureDetector calls this for each event of the second tap, before onTouch's
        // switch. On that tap's ACTION_UP the mode is therefore already 0, so no swipe is queued.
        motionMode = 0;
        invalidate();
        return true;
    }

    public Bitmap toBitmap() {
        // The view must be laid out, because Bitmap.createBitmap rejects a width or height of
        // zero.
        Bitmap out = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(out));
        return out;
    }

    /**
     * Image entries with a file or content URI get a page built from the URI alone. Image entries
     * with any other scheme also get the supplier's bitmap. Everything else, including a null URI
     * or an IOException, falls back to a TYPE_NORMAL page built only from the supplier's bitmap.
     * Returns null if that fallback also throws.
     */
    private GalleryPage createPage(int index) {
        GalleryPage drawer = null;
        Bitmap fullSizePic = null;
        Uri pictureUri = mediaSupplier.getUri(index);
        if (pictureUri != null &&
                mediaSupplier.getMediaType(index) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            String scheme = pictureUri.getScheme();
            if ("file".equals(scheme) || "content".equals(scheme)) {
                try {
                    drawer = new GalleryPage(this, pictureUri, null, pageType);
                } catch (IOException e1) {
                    drawer = null;
                }
            } else {
                fullSizePic = mediaSupplier.getBitmap(index);
                try {
                    drawer = new GalleryPage(this, pictureUri, fullSizePic, pageType);
                } catch (IOException e1) {
                }
            }
        }
        if (drawer == null) {
            // no bitmap yet, load it directly
            if (fullSizePic == null) {
                // The bitmap is fetched only if the second path has not already loaded it.
                fullSizePic = mediaSupplier.getBitmap(index);
            }
            try {
                drawer = new GalleryPage(this, null, fullSizePic, GalleryPage.TYPE_NORMAL);
            } catch (IOException e2) {
            }
        }
        return drawer;
    }

    /**
     * Callers check that pages[1] is non-null first. The factor is lowered so the scale never
     * drops below 1; for example, scale 1.2 with factor 0.5 becomes factor 1 / 1.2, leaving the
     * scale at 1.
     */
    private void zoomAt(float x, float y, float factor) {
        if (pages[1].getScale() * factor < 1)
            factor = (float) (1.0 / pages[1].getScale());
        pages[1].scaleBy(factor);
        // This keeps the point under x fixed: the new left edge is x - factor * (x - left). With
        // left 100, x 500 and factor 2, the left edge becomes -300, and the point that was 400
        // pixels into the page is now 800 pixels in, still at 500.
        centerBitmapPosX = (int) (centerBitmapPosX - (factor - 1.0f) * (x - centerBitmapPosX));
        // The same rule applies vertically. The new offset is y - factor * (y - offsetY),
        // expressed as a scroll by the difference.
        pages[1].scrollBy((int) ((1.0f - factor) * (y - pages[1].getOffsetY())));
    }

}
