/*
 * Reads a text-list description from the DataInput format: an int count, then one modified-UTF
 * string per part. Instances come only from stored bytes, since the only constructor reads a
 * stream, and toBytes writes them back in the same layout.
 */
package biz.pelterix.storage.value;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import biz.pelterix.storage.model.Description;

/**
 * Description of type 1 ("co"): a list of texts. Only read from older stores; the text is the
 * first part, or null when there is none.
 */
public class CompositeRecord implements Description {

	private final String[] parts;

	/**
	 * Reads the bytes written by toBytes: the number of parts, then each part.
	 */
	public CompositeRecord(DataInputStream in) throws IOException {
		// The count comes first so the array can be sized before any part is read.
		parts = new String[in.readInt()];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = in.readUTF();
		}
	}

	@Override
	public short getTypeCode() {
		return 1;
	}

	@Override
	public String getText() {
		// An empty list gives null text rather than an empty string.
		return parts.length > 0 ? parts[0] : null;
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(parts.length);
			for (String part : parts) {
				out.writeUTF(part);
			}
			// Flushing pushes everything the DataOutputStream holds into the byte array before it
			// is copied out.
			out.flush();
		} catch (IOException e) {
			// not thrown by a ByteArrayOutputStream
		}
		return bytes.toByteArray();
	}
}
