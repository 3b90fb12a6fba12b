/*
 * Indexed collection of media URIs with optional bitmaps and numeric media types.
 */
package eu.brisario.android.commons.image;

import android.graphics.Bitmap;
import android.net.Uri;

public interface ImageSource {

	public int getCount();

	public Uri getUri(int index);

	public Bitmap getBitmap(int index);

	public Integer getMediaType(int index);
}
