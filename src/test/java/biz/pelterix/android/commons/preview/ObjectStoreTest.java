/*
 * Covers ObjectStore's write path. Storing a record with an already stored URI updates that row,
 * and the store call reports whether anything actually changed. A changed position drops the
 * stored place names, and removeObject deletes the row together with its cached preview and its
 * preview file. Rows are read back through row(), which finds the item key in the all-objects
 * folder and re-queries the row by that key. The preview test waits on a listener while the
 * store's preview loader decodes a real JPEG.
 */
package biz.pelterix.android.commons.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.storage.model.ItemState;
import biz.pelterix.storage.model.ObjectRef;
import biz.pelterix.storage.model.ShortId;
import biz.pelterix.storage.value.PlainDate;
import biz.pelterix.storage.value.ZonedDate;
import eu.brisario.commons.geo.GeoPoint;
import eu.brisario.commons.geo.GeoPosition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Storing, updating and removing scanned photos and videos, and their previews. */
@RunWith(RobolectricTestRunner.class)
public class ObjectStoreTest extends StoreTestBase {

	/**
	 * Returns a single-row cursor from queryByKey, already on its first row; the caller must close
	 * it. Returns null when no description text matches the path's last segment.
	 */
	private RecordCursor row(String path) {
		RecordCursor all = (RecordCursor) store.queryObjects(store.allObjectsFolder(false), false);
		while (all.moveToNext())
			if (path.endsWith("/" + all.getDescription().getText())) {
				RecordCursor row = store.queryByKey(all.getItemKey());
				// The folder cursor is closed before returning, so only the row cursor stays open.
				all.close();
				row.moveToFirst();
				return row;
			}
		all.close();
		return null;
	}

	@Test
	public void storeUpdateRemove() {
		Date taken = date(2023, 6, 10, 10);
		assertTrue(store.storePhotoRecord(NODE, "file:///sdcard/DCIM/a.jpg", "a.jpg", taken, true, new GeoPoint(48.1, 11.5)));
		assertTrue(store.storeVideoRecord(NODE, "file:///sdcard/DCIM/v.mp4", "v.mp4", taken, false, null));
		// the scanner finds the photo renamed in place
		assertTrue(store.storePhotoRecord(NODE, "file:///sdcard/DCIM/a.jpg", "a2.jpg", taken, true, new GeoPoint(48.1, 11.5)));
		assertEquals(2, store.getObjectCount());

		RecordCursor photo = row("/a2.jpg");
		// The photo was stored with the EXIF flag set and reads back as description type 3 holding
		// a ZonedDate. The video was stored without the flag and reads back as a PlainDate.
		assertEquals(3, (short) photo.getDescriptionType());
		assertEquals(taken, ((ZonedDate) photo.getDescription()).getDate());
		assertEquals(new GeoPoint(48.1, 11.5), photo.getGeoPoint());
		photo.close();
		RecordCursor video = row("/v.mp4");
		assertTrue(video.getDescription() instanceof PlainDate);
		assertNull(video.getGeoPoint());
		ObjectRef ref = video.getItemKey();
		video.close();

		// After removal the count falls to 1, and queryByKey finds no row, so name returns null.
		store.removeObject(ref);
		assertEquals(1, store.getObjectCount());
		assertNull(name(ref));
	}

	@Test
	public void storeReportsOnlyRealChanges() {
		Date d = date(2023, 6, 10, 20);
		assertTrue(add("/sdcard/v.mp4", d, null));
		// The change count is taken after the first store, so it can be compared after a store
		// that changes nothing.
		int changes = store.getChangeCount();
		// Storing identical values again returns false and leaves the change count as it was.
		assertFalse(add("/sdcard/v.mp4", d, null));
		assertEquals(changes, store.getChangeCount());
		// a file time read again as an EXIF time is a change; so is a new position
		assertTrue(store.storeVideoRecord(NODE, "file:///sdcard/v.mp4", "v.mp4", d, true, null));
		assertTrue(store.storeVideoRecord(NODE, "file:///sdcard/v.mp4", "v.mp4", d, true, HERE));
		// This point equals HERE, so storing it again is no change.
		assertFalse(store.storeVideoRecord(NODE, "file:///sdcard/v.mp4", "v.mp4", d, true, new GeoPoint(48.1371, 11.5750)));
		assertEquals(1, store.getObjectCount());
	}

	@Test
	public void newRowWithoutPositionKeepsNoAccuracy() {
		// A row written by storeObject with a GeoPosition carrying an accuracy and a time. The
		// next, unrelated row must not take either value over.
		store.storeObject(NODE, new ItemState(new ShortId("ff"), new GeoPosition(HERE, 5f, 1000L), new ZonedDate("s.jpg", date(2023, 6, 9, 10), true), 0, 1L), 1L);
		add("/sdcard/a.jpg", date(2023, 6, 10, 10), null);
		RecordCursor r = row("/a.jpg");
		// The new row was stored without a position, so its accuracy and position time read back
		// as null.
		assertNull(r.getAccuracy());
		assertNull(r.getPositionTime());
		r.close();
	}

	@Test
	public void changedPositionClearsPlaceAndCountry() {
		Date d = date(2023, 6, 10, 10);
		add("/sdcard/a.jpg", d, HERE);
		RecordCursor r = row("/a.jpg");
		// Place and country are stored as the geocoding pass stores them.
		store.updateLocationNames(r.getNodeId(), r.getObjectId(), "München", "Germany");
		r.close();
		// The same point as HERE again, so the stored names are kept.
		add("/sdcard/a.jpg", d, new GeoPoint(48.1371, 11.5750));
		assertEquals("München", (r = row("/a.jpg")).getPlace());
		r.close();
		// With names present, the row is not missing a location.
		assertEquals(0, store.queryMissingLocation(2500).getCount());

		add("/sdcard/a.jpg", d, new GeoPoint(48.8570, 2.3520));
		r = row("/a.jpg");
		// A different position clears both place and country.
		assertNull(r.getPlace());
		assertNull(r.getCountry());
		r.close();
		// so the geocoding pass looks it up again
		assertEquals(1, store.queryMissingLocation(2500).getCount());
	}

	@Test
	public void previewMadeCachedAndHandedOut() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A real JPEG file in the cache dir, for the preview loader to decode.
		File image = new File(app.getCacheDir(), "p.jpg");
		Bitmap source = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		try (OutputStream out = new FileOutputStream(image)) {
			source.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		store.storePhotoRecord(NODE, Uri.fromFile(image).toString(), "p.jpg", new Date(), false, null);
		RecordCursor r = row("/p.jpg");
		ObjectRef ref = r.getItemKey();
		r.close();
		// No preview has been made yet at this point.
		assertNull(store.getPreview(ref, false));

		BlockingQueue<Object> delivered = new LinkedBlockingQueue<>();
		// The listener receives the preview once the loader has made it; poll waits up to 10 s for
		// that.
		store.addListener(ref, (key, preview) -> delivered.add(preview));
		Object preview = delivered.poll(10, TimeUnit.SECONDS);
		assertTrue(preview instanceof Bitmap);
		// The delivered bitmap is the same instance the store now hands out from its cache.
		assertSame(preview, store.getPreview(ref, false));
		List<Object> now = new ArrayList<>();
		// With the preview already cached, addListener calls back before it returns, so now holds
		// one entry without any waiting.
		store.addListener(ref, (key, cached) -> now.add(cached));
		assertEquals(1, now.size());
		// The preview was written as exactly one .jpg file in the app's files dir.
		File[] files = app.getFilesDir().listFiles((dir, n) -> n.endsWith(".jpg"));
		assertEquals(1, files.length);

		store.removeObject(ref);
		assertNull(store.getPreview(ref, false));
		// Removing the object also drops the cached preview and deletes its file.
		assertFalse(files[0].exists());
	}
}
