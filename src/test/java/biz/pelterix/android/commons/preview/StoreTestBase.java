/*
 * Shared setup for the store tests. Every test opens an ObjectStore on the Robolectric
 * application, which a subclass fills through addScan if needed, and it is closed again after the
 * test. The helpers turn cursors and folder lists into names and strings, so tests compare plain
 * text. Dates are built in the default zone, the same TZ that the sort keys and filters receive.
 */
package biz.pelterix.android.commons.preview;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.scan.ObjectId;
import biz.pelterix.storage.model.ObjectRef;
import eu.brisario.commons.geo.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/** The store as EagleEyeService creates it, a few scanned files, and a readable form of what the screens get. */
abstract class StoreTestBase {

	/**
	 * The node that stored records belong to, unless a test passes another.
	 */
	static final ObjectId NODE = new ObjectId(1);
	/**
	 * The default zone. date() uses it implicitly, and tests pass it to the keys and filters.
	 */
	static final TimeZone TZ = TimeZone.getDefault();
	/** Next to photo a (11 m), b is 880 m away, c (Paris) 685 km. */
	static final GeoPoint HERE = new GeoPoint(48.1371, 11.5750);

	ObjectStore store;

	@Before
	public void openStore() {
		// Runs before any subclass @Before method, such as the scan() methods.
		store = new ObjectStore(RuntimeEnvironment.getApplication(), 10, false, true);
	}

	@After
	public void closeStore() {
		store.stopPreviewLoader();
		store.close();
	}

	static Date date(int year, int month, int day, int hour) {
		// Calendar months are zero-based, hence month - 1. For example, date(2023, 6, 11, 0) is
		// midnight at the start of 11 June in the default zone.
		return new GregorianCalendar(year, month - 1, day, hour, 0).getTime();
	}

	/** As MediaScanner stores a scanned file (a file date, not an EXIF time). */
	boolean add(String path, Date date, GeoPoint position) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		// Returns the store's change flag: true for a new row or a real change.
		return path.endsWith(".mp4") ? store.storeVideoRecord(NODE, "file://" + path, name, date, false, position)
				: store.storePhotoRecord(NODE, "file://" + path, name, date, false, position);
	}

	/** b is stored before a, so a folder's picture rule can't pass by insertion order. b is at midnight. */
	void addScan() {
		// b lies 880 m north of HERE, and a lies 11 m from it.
		add("/sdcard/DCIM/Camera/b.jpg", date(2023, 6, 11, 0), new GeoPoint(48.1450, 11.5750));
		add("/sdcard/DCIM/Camera/a.jpg", date(2023, 6, 10, 10), new GeoPoint(48.1370, 11.5750));
		add("/sdcard/DCIM/Camera/Trip/c.jpg", date(2022, 1, 5, 12), new GeoPoint(48.8570, 2.3520));
		// v has no position, so only three of the four files are positioned.
		add("/sdcard/Movies/v.mp4", date(2023, 6, 10, 20), null);
	}

	/** The names in the cursor's order, stepped through as the grid does; closes the cursor. */
	static List<String> names(Cursor cursor) {
		// The cast requires a RecordCursor. A fresh cursor sits before its first row, so
		// moveToNext visits every row.
		RecordCursor c = (RecordCursor) cursor;
		List<String> names = new ArrayList<>();
		while (c.moveToNext())
			names.add(c.getDescription().getText());
		c.close();
		return names;
	}

	String name(ObjectRef ref) {
		List<String> n = names(store.queryByKey(ref));
		// null when queryByKey finds no row.
		return n.isEmpty() ? null : n.get(0);
	}

	/** Each folder as "payload-or-name count/positioned picture [contents]", contents as the grid queries them. */
	String summary(List<? extends FolderInfo> folders) {
		StringBuilder s = new StringBuilder();
		for (FolderInfo f : folders) {
			// Sorted, because the order of a folder's query is not under test.
			List<String> contents = names(store.queryObjects(f, false));
			Collections.sort(contents);
			Object p = f.getPayload();
			// Date payloads are printed as yyyy-MM-dd in the default zone; other folders print
			// their name. The picture is shown by resolving getFirstItem to its name.
			s.append(s.length() == 0 ? "" : ", ")
					.append(p instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(p) : f.getName())
					.append(' ').append(f.getItemCount()).append('/').append(f.getUnreadCount())
					.append(' ').append(name(f.getFirstItem())).append(' ').append(contents);
		}
		return s.toString();
	}
}
