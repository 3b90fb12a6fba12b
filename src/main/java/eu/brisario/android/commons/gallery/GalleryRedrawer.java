package eu.brisario.android.commons.gallery;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A redrawer for GalleryView. Checks if
 * redraw is necessary and calls invalidate on the view
 * if it is.
 */
class GalleryRedrawer implements Runnable {
    /**
     * Capacity one: signals sent before the thread takes one collapse into a single signal, and
     * offer never blocks.
     */
    private final ArrayBlockingQueue<Boolean> signals = new ArrayBlockingQueue<Boolean>(1);
    private int width, height;
    /**
     * Held weakly so this thread does not keep the view alive. The loop ends within about a second
     * once the view is collected.
     */
    private final WeakReference<GalleryView> viewRef;

    GalleryRedrawer(GalleryView view) {
        this.viewRef = new WeakReference<GalleryView>(view);
        new Thread(this).start();
    }

    void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
        signals.offer(true);
    }

    @Override
    public void run() {
        finished: while (viewRef.get() != null) {
            Boolean value = null;
            try {
                // The timeout lets the loop recheck the weak reference while no frames are drawn.
                value = signals.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                break finished;
            }
            if (value == null)
                continue;
            final GalleryView view = viewRef.get();
            if (view == null)
                break finished;
            // invalidate is posted so it runs on the view's UI thread.
            view.post(new Runnable() {

                @Override
                public void run() {
                    if (shouldRedraw(view))
                        view.invalidate();
                }
            });
            try {
                // Limits easing to roughly 24 steps per second.
                Thread.sleep(41);
            } catch (InterruptedException e) {
                break finished;
            }
        }
    }

    private boolean shouldRedraw(GalleryView view) {
        // No easing while dragging or pinching.
        if (view.getMotionMode() != 0)
            return false;
        int viewWidth = width;
        int mw = view.getCenterPage().measureWidth(viewWidth, height);
        int bx = view.getCenterBitmapPosX();
        int targetPos;
        // if scaled version is smaller than view width, draw at center
        if (mw < viewWidth)
            targetPos = (viewWidth - mw) / 2;
            // if scaled picture wider than view, draw at left-most position
        else if (bx > 0)
            targetPos = 0;
            // if scaled picture is wider than view, draw right-most position
        else if (bx < viewWidth - mw)
            targetPos = viewWidth - mw;
        // otherwise don't draw - we're done here and keep the position as it is
        else
            return false;
        // Each step covers 40% of the remaining distance, rounded away from zero so it moves at
        // least 1 px. A 10 px gap moves 4, then 4, then 1.
        double step = (targetPos - bx) * 0.4;
        if (step > 0)
            view.scrollBy((int) Math.ceil(step));
        else if (step < 0)
            view.scrollBy((int) Math.floor(step));
        else
            return false; // otherwise don't redraw
        return true;
    }
}
