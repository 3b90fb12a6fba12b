package eu.brisario.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SecureUtils {

	private SecureUtils() {
	}

	/**
	 * The SHA-256 digest of the data (32 bytes).
	 */
	public static byte[] digest(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}
}
