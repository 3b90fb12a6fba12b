/*
 * Builds a value type for per-node object ids, compared and hashed by content like ObjectId.
 * Counter ids are eight bytes wide, and the array is shared rather than copied on the way in and
 * on the way out. An id that is being counted up therefore changes its own equals, hashCode and
 * text.
 */
package biz.pelterix.storage.model;

import java.io.Serializable;
import java.util.Arrays;

import eu.brisario.util.HexUtils;

/**
 * Id of an object within its node, kept as bytes. New ids are made by counting: the counter's
 * bytes are incremented in place (HexUtils.increment), so getBytes returns the live array.
 */
public class ShortId implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Width of a counter id.
	 */
	private static final int LENGTH = 8;

	private final byte[] bytes;

	/**
	 * The initial counter: LENGTH zero bytes.
	 */
	public ShortId() {
		this(new byte[LENGTH]);
	}

	/**
	 * The array is kept, not copied.
	 */
	public ShortId(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Reads the text of asText. Shorter text (such as "0") is widened to LENGTH bytes with leading
	 * zeros, so that the value can be counted up in place.
	 */
	public ShortId(String hex) {
		this(widen(HexUtils.fromHex(hex)));
	}

	private static byte[] widen(byte[] bytes) {
		if (bytes.length >= LENGTH) {
			return bytes;
		}
		byte[] wide = new byte[LENGTH];
		// Right-aligns the bytes: hex 0102 becomes 00 00 00 00 00 00 01 02, while text of eight
		// bytes or more is kept exactly as read.
		System.arraycopy(bytes, 0, wide, LENGTH - bytes.length, bytes.length);
		return wide;
	}

	/**
	 * The live array of this id.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Hex text with an even number of digits, usable inside an SQL blob literal X'...'.
	 */
	public String asText() {
		return HexUtils.toHex(bytes);
	}

	@Override
	public boolean equals(Object o) {
		// Length counts: a two-byte id passed to the byte constructor never equals its widened
		// eight-byte form.
		return o instanceof ShortId && Arrays.equals(bytes, ((ShortId) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return asText();
	}
}
