/*
 * Holds one bitmap of a document at the latest requested size and forwards each load result to a
 * target callback. Loads go through a single loader with three threads that every instance shares.
 * requestSize records the size and starts a load only if none is running. onBitmapReady, called on
 * a loader thread, publishes the bitmap and starts a follow-up load when the request has grown in
 * the meantime. release makes isActive false, so pending loads are skipped and later results
 * ignored.
 */
package eu.brisario.android.commons.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.files.FileOps;

import java.io.IOException;

class ScaledImage implements BitmapCallback {

	private final static ParallelBitmapLoader loader = new ParallelBitmapLoader(3);
	private boolean loading = false;
	private int requestedWidth = 0;
	private int requestedHeight = 0;
	private int loadedWidth = 0;
	private int loadedHeight = 0;
	private volatile Bitmap bitmap = null;
	private final BitmapCallback target;
	private volatile boolean released = false;
	private final Context context;
	private DocumentFile source;

	ScaledImage(Context context, Uri uri, BitmapCallback target) throws IOException {
		this.context = context;
		this.target = target;
		this.source = FileOps.forUri(context, uri);
	}

	public synchronized void requestSize(int width, int height) {
		if(!released) {
			this.requestedWidth = width;
			this.requestedHeight = height;
			// The loading flag allows at most one load in flight; a size requested meanwhile is
			// picked up when onBitmapReady checks needsReload.
			if(!loading && (bitmap == null || needsReload())) {
				loading = true;
				loader.load(source, requestedWidth, requestedHeight, this);
			}
		}
	}
	
	@Override
	public boolean isActive() {
		return !released;
	}


	@Override
	public synchronized void onBitmapReady(int width, int height, Bitmap bitmap) {
		if(!released) {
			this.loadedWidth = width;
			this.loadedHeight = height;
			this.bitmap = bitmap;
			target.onBitmapReady(loadedWidth, loadedHeight, this.bitmap);
			if(bitmap != null && needsReload()) {
				loader.load(source, requestedWidth, requestedHeight, this);
			} else {
				loading = false;
			}
		}
	}
	
	Bitmap getBitmap() {
		return bitmap;
	}
	
	void release() {
		released = true;
		if (bitmap != null)
			bitmap.recycle();
	}
	
	/**
	 * Needs a non-null bitmap; both callers check this first. Loaded 400x300, requested 800x600
	 * and bitmap 400x225 give true: the request is larger and the bitmap filled the loaded width.
	 * If the grown side is only the other one and the bitmap already matched an unchanged side,
	 * the answer is false.
	 */
	private boolean needsReload() {
		boolean reload;
		if ((requestedWidth > loadedWidth || requestedHeight > loadedHeight)
				&& (bitmap.getWidth() >= loadedWidth || bitmap.getHeight() >= loadedHeight)) {
			reload = true;
			if(loadedWidth == requestedWidth) {
				if(bitmap.getWidth() == loadedWidth) {
					reload = false;
				}
			} else if(loadedHeight == requestedHeight && bitmap.getHeight() == loadedHeight ) {
				reload = false;
			}
		} else {
			reload = false;
		}
		return reload;
	}

}
