package eu.brisario.crypto;

/**
 * Encryption or decryption failed, for example with a wrong key or damaged data.
 */
public class CipherException extends Exception {

	private static final long serialVersionUID = 1L;

	public CipherException(String message, Throwable cause) {
		super(message, cause);
	}
}
