package eu.brisario.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#5 padding. The key is 16, 24 or 32 bytes; the IV is 16 bytes.
 */
public final class AesCipher {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 16;

	private static final SecureRandom RANDOM = new SecureRandom();

	private AesCipher() {
	}

	/**
	 * A new random IV.
	 */
	public static byte[] generateIv() {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		return iv;
	}

	public static byte[] encrypt(byte[] key, byte[] iv, byte[] plain) throws CipherException {
		return run(Cipher.ENCRYPT_MODE, key, iv, plain);
	}

	public static byte[] decrypt(byte[] key, byte[] iv, byte[] encrypted) throws CipherException {
		return run(Cipher.DECRYPT_MODE, key, iv, encrypted);
	}

	private static byte[] run(int mode, byte[] key, byte[] iv, byte[] data) throws CipherException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CipherException(mode == Cipher.ENCRYPT_MODE ? "Encryption failed." : "Decryption failed.", e);
		}
	}
}
