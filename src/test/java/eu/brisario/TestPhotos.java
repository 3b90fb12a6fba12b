/*
 * Writes a 320x240 JPEG filled with one colour taken from the file name's hash, so files with
 * different names differ in their bytes. With neither a date nor a position the encoded bytes go
 * to the file as they are. Otherwise EXIF is added without recompressing the image. A final decode
 * readies Robolectric's bitmap code on the calling thread.
 */
package eu.brisario;

import android.graphics.BitmapFactory;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** Writes small JPEG photos for tests, with an EXIF date taken and a GPS position where given. */
public final class TestPhotos {

	private TestPhotos() {
	}

	/**
	 * @param dateTaken EXIF form "yyyy:MM:dd HH:mm:ss", or null for a photo without EXIF
	 * @param latLon latitude and longitude, or none for a photo without a position
	 */
	public static File write(File file, String dateTaken, double... latLon) throws Exception {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// The mask keeps the low 24 bits of the hash as the RGB value.
		g.setColor(new Color(file.getName().hashCode() & 0xffffff));
		g.fillRect(0, 0, 320, 240);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		// Parent folders are created, so callers can name nested paths such as photos/trip/b.jpg.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			if (dateTaken == null && latLon.length == 0) {
				out.write(jpeg.toByteArray());
			} else {
				TiffOutputSet exif = new TiffOutputSet();
				if (dateTaken != null) {
					exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, dateTaken);
				}
				// Only a pair sets GPS, and any other count is ignored; setGPSInDegrees takes
				// longitude first, hence index 1 before 0.
				if (latLon.length == 2) {
					exif.setGPSInDegrees(latLon[1], latLon[0]);
				}
				// Inserts the EXIF set into the encoded bytes and streams the result straight into
				// the file.
				new ExifRewriter().updateExifMetadataLossless(jpeg.toByteArray(), out, exif);
			}
		}
		// Robolectric's native graphics set up their JNI class table on the first decode, which
		// fails on the app's loader threads: a first decode here sets it up on the test's thread.
		BitmapFactory.decodeFile(file.getPath());
		return file;
	}
}
