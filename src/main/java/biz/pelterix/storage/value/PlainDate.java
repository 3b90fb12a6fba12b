/*
 * Describes a video and differs from ZonedDate only in its type code, so identical bytes are told
 * apart only by the stored type code.
 */
package biz.pelterix.storage.value;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Description of a video (type 5, "vi"): its file name and date, with the same rules and the same
 * byte form as ZonedDate.
 */
public class PlainDate extends ZonedDate {

	public PlainDate(String text, Date date, boolean zoned) {
		super(text, date, zoned);
	}

	/**
	 * Reads the bytes written by toBytes.
	 */
	public PlainDate(DataInputStream in) throws IOException {
		super(in);
	}

	public static PlainDate read(DataInputStream in) throws IOException {
		return new PlainDate(in);
	}

	@Override
	public short getTypeCode() {
		// Replaces the code 3 inherited from ZonedDate; without this override videos would be
		// stored as photos.
		return 5;
	}
}
