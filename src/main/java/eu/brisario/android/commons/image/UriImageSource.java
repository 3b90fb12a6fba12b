/*
 * Serves a fixed array of URIs as an ImageSource with no bitmaps and classifies each URI by the
 * MIME type looked up from its file extension.
 */
package eu.brisario.android.commons.image;

import android.graphics.Bitmap;
import android.net.Uri;

import eu.brisario.android.commons.files.MimeTypes;
import eu.brisario.android.commons.util.UriUtils;

public class UriImageSource implements ImageSource {

	private final Uri[] uris;

	public UriImageSource(Uri[] uris) {
		this.uris = uris;
	}

	@Override
	public int getCount() {
		return uris.length;
	}

	@Override
	public Uri getUri(int index) {
		return uris[index];
	}
	
	@Override
	public Bitmap getBitmap(int index) {
		return null;
	}

	@Override
	public Integer getMediaType(int index) {
		// Types containing "image" give 1 and "video" give 2; anything else, or an extension with
		// no known type, gives 0.
		final Integer type;
		final String mimeType = MimeTypes.getMimeType(UriUtils.getFileExtension(getUri(index).toString()));
		if(mimeType == null) {
			type = 0;
		} else {
			if(mimeType.contains("image")) {
				type = 1;
			} else if(mimeType.contains("video")) {
				type = 2;
			} else {
				type = 0;
			}
		}
		return type;
	}

}
