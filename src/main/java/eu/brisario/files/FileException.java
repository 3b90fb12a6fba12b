package eu.brisario.files;

/**
 * A file or its content could not be read as expected. Unchecked.
 */
public class FileException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FileException(String message) {
		super(message);
	}

	public FileException(String message, Throwable cause) {
		super(message, cause);
	}
}
