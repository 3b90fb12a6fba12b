package biz.pelterix.storage.value;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import biz.pelterix.storage.model.TypedValue2;

/**
 * Description of a video (type 5, "vi"): its file name and date, with the same rules and the same
 * byte form as ZonedDate.
 */
public class PlainDate implements TypedValue2 {

	private String text;

	private Date date;

	private boolean zoned;

	public PlainDate(String text, Date date, boolean zoned) {
		this.text = text;
		this.date = date;
		this.zoned = zoned;
	}

	/**
	 * Reads the bytes written by toBytes.
	 */
	public PlainDate(DataInputStream in) throws IOException {
		text = in.readBoolean() ? in.readUTF() : null;
		date = new Date(in.readLong());
		zoned = in.readBoolean();
	}

	public static PlainDate read(DataInputStream in) throws IOException {
		return new PlainDate(in);
	}

	@Override
	public short getTypeCode() {
		return 5;
	}

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getDate() {
		return date;
	}

	public boolean isZoned() {
		return zoned;
	}

	public void setDate(Date date, boolean zoned) {
		this.date = date;
		this.zoned = zoned;
	}

	/**
	 * The date as an instant in the given zone: a zoned date gets the same wall-clock time in that
	 * zone, other dates are returned as they are.
	 */
	public Date toZone(TimeZone zone) {
		return zoned ? ZonedDate.shift(date, zone) : date;
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeBoolean(text != null);
			if (text != null) {
				out.writeUTF(text);
			}
			out.writeLong(date.getTime());
			out.writeBoolean(zoned);
			out.flush();
		} catch (IOException e) {
			// not thrown by a ByteArrayOutputStream
		}
		return bytes.toByteArray();
	}
}
