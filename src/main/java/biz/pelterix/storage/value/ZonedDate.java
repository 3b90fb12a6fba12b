/*
 * Holds a photo description: a file name, a date and a flag that says how to read the date. The
 * byte form is a presence flag with the optional text, then the date's milliseconds, then the
 * zoned flag; PlainDate inherits both the stream constructor and toBytes, so they must keep that
 * order. toZone is where the flag takes effect, turning a wall-clock date held as UTC into a real
 * instant for a chosen zone.
 */
package biz.pelterix.storage.value;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import biz.pelterix.storage.model.Description;

/**
 * Description of a photo (type 3, "ph"): its file name and date. When zoned is set the date is a
 * capture time read without a time zone (EXIF), held as if it were UTC; toZone places it in a
 * zone. Otherwise the date is an instant (such as a file time) and is used as it is.
 */
public class ZonedDate implements Description {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private String text;

	private Date date;

	private boolean zoned;

	public ZonedDate(String text, Date date, boolean zoned) {
		this.text = text;
		this.date = date;
		this.zoned = zoned;
	}

	/**
	 * Reads the bytes written by toBytes.
	 */
	public ZonedDate(DataInputStream in) throws IOException {
		// The leading boolean says whether a name follows, which lets a null text survive the
		// round trip.
		text = in.readBoolean() ? in.readUTF() : null;
		date = new Date(in.readLong());
		zoned = in.readBoolean();
	}

	public static ZonedDate read(DataInputStream in) throws IOException {
		return new ZonedDate(in);
	}

	@Override
	public short getTypeCode() {
		return 3;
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
		if (!zoned) {
			return date;
		}
		Calendar utc = Calendar.getInstance(UTC);
		utc.setTime(date);
		Calendar local = Calendar.getInstance(zone);
		// Calendar.getInstance starts at the current time, so clear wipes every field before the
		// wall-clock fields are copied in.
		local.clear();
		// Example: a zoned date of 12:00 UTC with a UTC+2 zone gives 10:00 UTC, the instant when
		// clocks in that zone showed 12:00.
		local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH),
				utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND));
		// The six-argument set leaves milliseconds alone, and clear set them to 0, so they are
		// copied separately.
		local.set(Calendar.MILLISECOND, utc.get(Calendar.MILLISECOND));
		return local.getTime();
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
