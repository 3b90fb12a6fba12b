package eu.brisario.android.commons.files;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Utility to determine mime types correctly.
 */
public class MimeTypes {

	/**
	 * Determines the mime type of a file extension.
	 * 
	 * @param ext
	 *            the file extension
	 * @return the mime type or <code>null</code> if the type could not be
	 *         determined.
	 */
	public static String getMimeType(String ext) {
		String mimeType = null;
		if (ext != null && !ext.isEmpty()) {
			// VOB is mapped by hand before the platform table is asked.
			if (ext.equalsIgnoreCase("VOB")) {
				mimeType = "video/mpeg";
			} else {
				// Locale.ENGLISH keeps, for example, "AVI" from lowercasing with a dotless i under
				// a Turkish locale.
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ENGLISH));
			}
		}
		return mimeType;
	}
}
