package eu.brisario.files;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name ends with the given suffix, such as ".jpg".
 */
public class ExtensionFilter implements FileFilter {

	private final String suffix;

	public ExtensionFilter(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public boolean accept(File file) {
		return file.getName().endsWith(suffix);
	}
}
