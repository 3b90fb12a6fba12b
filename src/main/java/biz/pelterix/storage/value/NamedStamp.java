/*
 * Holds a name-and-time description with a fixed byte form: a modified-UTF name followed by an
 * eight-byte time, read by the stream constructor and written in the same order by toBytes.
 */
package biz.pelterix.storage.value;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import biz.pelterix.storage.model.Description;

/**
 * Description of type 2 ("ev"): a name and a time in ms. Only read from older stores; the text is
 * the name.
 */
public class NamedStamp implements Description {

	private final String name;

	private final long time;

	/**
	 * Reads the bytes written by toBytes.
	 */
	public NamedStamp(DataInputStream in) throws IOException {
		name = in.readUTF();
		// The field order must match toBytes; swapping these reads would misparse every stored
		// value.
		time = in.readLong();
	}

	@Override
	public short getTypeCode() {
		return 2;
	}

	@Override
	public String getText() {
		// The time is kept only for writing back; no getter here exposes it.
		return name;
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeUTF(name);
			out.writeLong(time);
			out.flush();
		} catch (IOException e) {
			// not thrown by a ByteArrayOutputStream
		}
		return bytes.toByteArray();
	}
}
