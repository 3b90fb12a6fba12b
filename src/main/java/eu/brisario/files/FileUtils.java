package eu.brisario.files;

import java.io.File;
import java.io.IOException;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * True if the file itself (not one of its parent directories) is a symbolic link.
	 */
	public static boolean isSymlink(File file) throws IOException {
		File parent = file.getParentFile();
		File inCanonicalDir = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
		return !inCanonicalDir.getCanonicalFile().equals(inCanonicalDir.getAbsoluteFile());
	}

	/**
	 * Puts "-index" before the extension: appendIndex("photo.jpg", 2) gives "photo-2.jpg", and a
	 * name without an extension gets it at the end.
	 */
	public static String appendIndex(String fileName, int index) {
		int dot = fileName.lastIndexOf('.');
		if (dot <= 0) {
			return fileName + "-" + index;
		}
		return fileName.substring(0, dot) + "-" + index + fileName.substring(dot);
	}
}
