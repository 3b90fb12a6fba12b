/*
 * Offers two static helpers for shared pictures: one resolves and creates a named folder under
 * Pictures, the other wraps a file in a file: URI.
 */
package eu.brisario.android.commons.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Public storage places of the app.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * The directory of that name in the shared Pictures directory, created when missing.
	 */
	public static File getPublicDirectory(String title) {
		File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), title);
		if (!directory.exists()) {
			// mkdirs also creates the Pictures directory itself when it is missing.
			directory.mkdirs();
		}
		return directory;
	}

	/**
	 * A file: URI of the file.
	 */
	public static Uri toUri(File file) {
		return Uri.fromFile(file);
	}
}
