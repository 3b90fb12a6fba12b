/*
 * Writes JPEGs with known EXIF under the app's files folder and checks the metadata code against
 * them. It covers dates and GPS read back, captions and positions written through a scratch
 * folder, EXIF orientation applied when drawing, a gallery page for a path without a scheme, and
 * the bitmap loader's answer for a missing file. Other tests also use the static helpers gps, date
 * and load, so their output formats are part of what those tests compare.
 */
package eu.brisario.android.commons.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.*;
import android.graphics.*;
import android.net.*;
import android.view.*;

import com.drew.imaging.*;

import org.apache.commons.imaging.formats.jpeg.exif.*;
import org.apache.commons.imaging.formats.tiff.constants.*;
import org.apache.commons.imaging.formats.tiff.write.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;

import java.awt.image.*;
import java.io.*;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.*;

import eu.brisario.*;
import eu.brisario.android.commons.files.*;
import eu.brisario.android.commons.gallery.*;
import eu.brisario.android.commons.image.*;
import eu.brisario.commons.geo.*;
import eu.brisario.exif.*;

/** The rules under captions, geotags and the gallery's drawing: what is read from and written to the file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageMetadataTest {

	Application app = RuntimeEnvironment.getApplication();
	File dir = new File(app.getFilesDir(), "photos");
	/**
	 * The scratch folder that the writers copy through; the caption test checks that it is empty
	 * afterwards.
	 */
	File buffer = ImageMetadata.getPicturesDirectory("Eagle Eye");

	public static String gps(File file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			GeoPoint p = ExifReader.readLocation(in);
			// Five decimals in the default format, as in "-33.85678 -70.65432"; null when the file
			// has no location.
			return p == null ? null : String.format("%.5f %.5f", p.getLatitude(), p.getLongitude());
		}
	}

	/** Seconds since 1970 of the EXIF date read as UTC. */
	static Long date(File file) throws Exception {
		java.util.Date d = ExifReader.extractDate(ImageMetadataReader.readMetadata(file), TimeZone.getTimeZone("UTC"));
		// Milliseconds divided down to whole seconds; null when the file has no EXIF date.
		return d == null ? null : d.getTime() / 1000;
	}

	@Test
	public void exifDateAndGpsAreReadFromTheFile() throws Exception {
		File south = TestPhotos.write(new File(dir, "s.jpg"), "2023:06:10 10:00:00", -33.85678, -70.65432);
		assertEquals("-33.85678 -70.65432", gps(south));
		// The expected value is the written date string read as UTC, so the check does not depend
		// on the device's time zone.
		assertEquals(1686391200L, (long) date(south));
		File plain = TestPhotos.write(new File(dir, "p.jpg"), null);
		// A photo written with a null date carries neither GPS nor a date.
		assertNull(gps(plain));
		assertNull(date(plain));
	}

	/** Written into the file through a scratch copy, read back, non-ASCII too; the EXIF stays; an empty caption removes it. */
	@Test
	public void captionWrittenThenReadBack() throws Exception {
		File photo = TestPhotos.write(new File(dir, "c.jpg"), "2023:06:10 10:00:00", 48.1, 11.5);
		Uri uri = Uri.fromFile(photo);
		ImageMetadata.writeCaption(app, uri, buffer, "Grüße aus Köln – 日本");
		assertEquals("Grüße aus Köln – 日本", ImageMetadata.readCaption(app, uri));
		assertEquals("48.10000 11.50000", gps(photo));
		assertEquals(1686391200L, (long) date(photo));
		// The write leaves nothing behind in the scratch folder.
		assertEquals(0, buffer.list().length);
		ImageMetadata.writeCaption(app, uri, buffer, "");
		// Writing an empty caption removes it, so reading it gives null.
		assertNull(ImageMetadata.readCaption(app, uri));
	}

	/** A photo without EXIF gets a position; stripping it keeps the date. */
	@Test
	public void gpsWrittenThenStripped() throws Exception {
		File plain = TestPhotos.write(new File(dir, "n.jpg"), null);
		// A position can be written into a file that had no EXIF at all.
		ImageMetadata.writeGpsPosition(app, Uri.fromFile(plain), buffer, -12.5, 130.25);
		assertEquals("-12.50000 130.25000", gps(plain));
		File dated = TestPhotos.write(new File(dir, "d.jpg"), "2020:01:02 03:04:05", 48.1, 11.5);
		ImageMetadata.stripGps(app, Uri.fromFile(dated), buffer);
		assertNull(gps(dated));
		// Stripping the GPS leaves the date as it was.
		assertEquals(1577934245L, (long) date(dated));
	}

	/** A 320x240 photo, left half red, right half blue, with EXIF orientation 6 (turn 90° clockwise) draws upright: 240 wide, red on top. */
	@Test
	public void orientationApplied() throws Exception {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 320; x++)
			for (int y = 0; y < 240; y++)
				image.setRGB(x, y, x < 160 ? 0xff0000 : 0x0000ff);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		TiffOutputSet exif = new TiffOutputSet();
		// Orientation 6 goes into the root directory, and the lossless rewrite adds it without
		// re-encoding the pixels.
		exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) 6);
		File photo = new File(dir, "o.jpg");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			new ExifRewriter().updateExifMetadataLossless(jpeg.toByteArray(), out, exif);
		}
		OrientedBitmapDrawer drawer = new OrientedBitmapDrawer(new View(app), Uri.fromFile(photo), null, 1);
		Bitmap screen = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
		long end = System.currentTimeMillis() + 10000;
		// draw returns nonzero while it is not yet done, so it is retried every 20 ms for at most
		// 10 s.
		while (drawer.draw(new Canvas(screen), 0, 0, 1) != 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Once turned, the image is 240 wide and 320 high, and the red left half becomes the top
		// half, so (120,40) is red and (120,280) is blue.
		assertTrue(Color.red(screen.getPixel(120, 40)) > 200 && Color.blue(screen.getPixel(120, 40)) < 60);
		assertTrue(Color.blue(screen.getPixel(120, 280)) > 200 && Color.red(screen.getPixel(120, 280)) < 60);
	}

	/** A photo given by a plain path, a URI without scheme, gets a gallery page as one of an unknown scheme does. */
	@Test
	public void pathWithoutSchemeGetsAGalleryPage() throws Exception {
		File photo = TestPhotos.write(new File(dir, "u.jpg"), null);
		GalleryView view = new GalleryView(app);
		// Uri.parse of a plain path gives a URI with no scheme, and the page must still open at
		// index 0.
		view.setMediaSupplierAt(new UriImageSource(new Uri[] { Uri.parse(photo.getPath()) }), 0);
		assertEquals(0, view.getCurrentIndex());
	}

	/** What the bitmap loader hands its callback for the file: "none" for no bitmap, else the bitmap's size. */
	public static String load(DocumentFile file) throws Exception {
		BlockingQueue<String> ready = new LinkedBlockingQueue<>();
		// One loader thread asks for 64x48 and records what the callback receives.
		new ParallelBitmapLoader(1).load(file, 64, 48, new BitmapCallback() {
			@Override
			public void onBitmapReady(int width, int height, Bitmap bitmap) {
				ready.add(bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight());
			}

			@Override
			public boolean isActive() {
				return true;
			}
		});
		// Null if no answer comes within 10 s, which makes the caller's comparison fail.
		return ready.poll(10, TimeUnit.SECONDS);
	}

	/** A photo that is gone when its bitmap is loaded: the loader still answers, so the drawer can ask again. */
	@Test
	public void loaderAnswersForAMissingPhoto() throws Exception {
		assertEquals("none", load(new LocalFile(app, Uri.fromFile(new File(dir, "gone.jpg")))));
	}
}
