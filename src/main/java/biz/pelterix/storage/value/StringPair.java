/*
 * Holds a two-string description whose byte form is the first string, then the second, each in
 * modified UTF with a two-byte length prefix.
 */
package biz.pelterix.storage.value;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import biz.pelterix.storage.model.Description;

/**
 * Description of type 4 ("pl"): a name and a second text. Only read from older stores; the text is
 * the name.
 */
public class StringPair implements Description {

	private final String first;

	private final String second;

	/**
	 * Reads the bytes written by toBytes.
	 */
	public StringPair(DataInputStream in) throws IOException {
		first = in.readUTF();
		// Reads in the order toBytes writes; the second text is kept only so it can be written
		// back.
		second = in.readUTF();
	}

	@Override
	public short getTypeCode() {
		return 4;
	}

	@Override
	public String getText() {
		return first;
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Both texts must be non-null: writeUTF throws NullPointerException on null, which the
			// IOException catch below does not handle.
			out.writeUTF(first);
			out.writeUTF(second);
			out.flush();
		} catch (IOException e) {
			// not thrown by a ByteArrayOutputStream
		}
		return bytes.toByteArray();
	}
}
