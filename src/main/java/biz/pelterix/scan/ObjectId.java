/*
 * Builds a value type keyed by content: equals and hashCode compare the bytes. Ids built from the
 * same int, bytes or hex text are therefore interchangeable as map keys.
 */
package biz.pelterix.scan;

import java.io.Serializable;
import java.util.Arrays;

import eu.brisario.util.HexUtils;

/**
 * Id of a node (the owner of stored objects), kept as bytes. Its text form is hex, as written by
 * HexUtils.toHex.
 */
public class ObjectId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] bytes;

	/**
	 * The array is kept, not copied.
	 */
	public ObjectId(byte[] bytes) {
		// Because the array is shared, changing it later changes equals and hashCode, which can
		// strand an id already placed in a hash map.
		this.bytes = bytes;
	}

	/**
	 * The number as 4 bytes, big-endian.
	 */
	public ObjectId(int id) {
		// Example: 258 gives bytes 00 00 01 02 and text 00000102; the unsigned shift keeps -1 as
		// four 0xFF bytes.
		this(new byte[] { (byte) (id >>> 24), (byte) (id >>> 16), (byte) (id >>> 8), (byte) id });
	}

	/**
	 * Reads the text of asText.
	 */
	public ObjectId(String hex) {
		this(HexUtils.fromHex(hex));
	}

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
		// Compares content, not identity, and an ObjectId never equals a ShortId that holds the
		// same bytes.
		return o instanceof ObjectId && Arrays.equals(bytes, ((ObjectId) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	/**
	 * Same text as asText, so it can be read back with HexUtils.fromHex.
	 */
	@Override
	public String toString() {
		return asText();
	}
}
