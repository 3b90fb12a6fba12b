/*
 * Callback for a bitmap that became ready; isActive reports whether the receiver still wants it.
 */
package eu.brisario.android.commons.image;

import android.graphics.Bitmap;

public interface BitmapCallback {
	
	public void onBitmapReady(int width, int height, Bitmap bitmap);
	
	public boolean isActive();

}
