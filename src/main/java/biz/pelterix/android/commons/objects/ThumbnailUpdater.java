/*
 * Delivers changed thumbnail values to the image views that show them. bindView records which item
 * each view shows now, and unbindView drops that link. When onChanged reports a value for an item,
 * each view bound to it gets a task posted to the handler that sets the bitmap on the handler's
 * thread.
 */
package biz.pelterix.android.commons.objects;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import biz.pelterix.data.store.ChangeListener;
import biz.pelterix.storage.model.ObjectRef;

import java.util.Map;
import java.util.WeakHashMap;

public class ThumbnailUpdater implements ChangeListener
{
    /**
     * Weak keys let views dropped elsewhere fall out of the map; every access locks on the map
     * itself.
     */
    private final Map<ImageView, ObjectRef> pendingViews = new WeakHashMap<ImageView, ObjectRef>();
    private final Handler handler;
    
    public ThumbnailUpdater(Handler handler)
    {
        this.handler = handler;
    }
    
    public void bindView(ImageView thumbnail, ObjectRef item)
    {
        synchronized (pendingViews)
        {
            pendingViews.put(thumbnail, item);
        }
    }
    
    public void unbindView(ImageView thumbnail)
    {
        synchronized (pendingViews)
        {
            pendingViews.remove(thumbnail);
        }
    }
    
    /**
     * The value is cast to Bitmap when the posted task runs.
     */
    @Override
    public synchronized void onChanged(final ObjectRef item, final Object value)
    {
        synchronized(pendingViews)
        {
            for (Map.Entry<ImageView, ObjectRef> entry : pendingViews.entrySet())
            {
                if (entry.getValue().equals(item))
                {
                    final ImageView imageView = entry.getKey();
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            synchronized(pendingViews)
                            {
                                // The binding is checked again because the view may have been
                                // rebound to another item between posting and running; the bitmap
                                // is then skipped.
                                ObjectRef updated = pendingViews.get(imageView);
                                if (updated != null && updated.equals(item))
                                    imageView.setImageBitmap((Bitmap) value);
                            }
                        }
                    });
                }
            }
        }
    }
}
