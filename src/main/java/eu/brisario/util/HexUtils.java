package eu.brisario.util;

/**
 * Hexadecimal text of byte arrays, and big-endian counters kept in byte arrays.
 */
public final class HexUtils {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexUtils() {
	}

	/**
	 * Two upper-case digits per byte, so the text always has an even number of digits and can be
	 * used inside an SQL blob literal X'...'.
	 */
	public static String toHex(byte[] bytes) {
		char[] text = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			text[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0f];
			text[2 * i + 1] = DIGITS[bytes[i] & 0x0f];
		}
		return new String(text);
	}

	/**
	 * Reads the text written by toHex; either case is accepted. An odd number of digits is read
	 * as if a leading 0 were present. Returns null when the text holds a character that is no hex
	 * digit.
	 */
	public static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/**
	 * Adds one to the array in place, read as a big-endian unsigned number. The carry stops at the
	 * first byte; an array of all 0xFF bytes wraps around to zero.
	 */
	public static void increment(byte[] bytes) {
		for (int i = bytes.length - 1; i >= 0; i--) {
			bytes[i]++;
			if (bytes[i] != 0) {
				break;
			}
		}
	}
}
