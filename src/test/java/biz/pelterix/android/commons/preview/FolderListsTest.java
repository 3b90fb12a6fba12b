/*
 * Builds each folder list the chooser offers from the base scan: by path, on a provider tree,
 * storage roots, by day, week, month or year, by place and country, nearby and recent. summary
 * renders each list and queries every folder's contents as the grid would. One string therefore
 * checks a folder's count, its positioned count, its picture and its query together. Lists are
 * sorted with a comparator first, so their listing order does not affect the strings.
 */
package biz.pelterix.android.commons.preview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.folder.FolderListFactory;
import biz.pelterix.android.commons.objects.ParcelableObjectFolder;
import biz.pelterix.data.folder.FolderComparator;
import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.data.folder.ItemComparator;
import eu.brisario.commons.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/** The folder lists of the chooser, each folder opened as the grid opens it. */
@RunWith(RobolectricTestRunner.class)
public class FolderListsTest extends StoreTestBase {

	/**
	 * One day in milliseconds, used for the ages given to recentFolders and the dates made in
	 * recent.
	 */
	private static final long DAY = 86_400_000L;

	@Before
	public void scan() {
		addScan();
	}

	@Test
	public void byPathAndAll() {
		// Sorted with ItemComparator so that the expected string does not depend on the order the
		// store lists the folders in.
		List<FolderInfo> folders = store.listFolderPaths(false);
		Collections.sort(folders, new ItemComparator());
		// c.jpg lies in Camera/Trip: the Camera folder's prefix match must not show it
		assertEquals("Camera 2/2 b.jpg [a.jpg, b.jpg], Movies 1/0 v.mp4 [v.mp4], Trip 1/1 c.jpg [c.jpg]", summary(folders));
		// The all-objects folder holds all four files, three of them with a position.
		assertEquals("All 4/3 b.jpg [a.jpg, b.jpg, c.jpg, v.mp4]", summary(Collections.singletonList(store.allObjectsFolder(false))));
	}

	@Test
	public void byPathOnProvider() {
		String tree = "content://com.android.externalstorage.documents/tree/primary%3ADCIM/document/primary%3ADCIM%2F";
		store.storePhotoRecord(NODE, tree + "Camera%2Fd.jpg", "d.jpg", date(2023, 6, 12, 0), false, null);
		store.storePhotoRecord(NODE, tree + "Camera%2FTrip%2Fe.jpg", "e.jpg", date(2023, 6, 12, 0), false, null);
		List<FolderInfo> folders = new ArrayList<>();
		for (FolderInfo f : store.listFolderPaths(false))
			if (((String) f.getPayload()).startsWith("content"))
				folders.add(f);
		Collections.sort(folders, new ItemComparator());
		// d lies directly in Camera and e in Camera/Trip. As with c on file paths, the Camera
		// folder must not count e.
		assertEquals("Camera 1/0 d.jpg [d.jpg], Trip 1/0 e.jpg [e.jpg]", summary(folders));
	}

	/** The picker's storage roots list a provider tree granted in the settings, and skip grants that are no tree. */
	@Test
	public void storageRootsOfProviderGrants() {
		// Three URIs are granted on the activity's resolver: a tree, a media URI and a single
		// document. Only the tree may come back as a root.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String tree = "content://com.android.externalstorage.documents/tree/primary%3ADCIM";
		for (String grant : new String[]{tree, "content://media/external", "content://com.android.externalstorage.documents/document/primary%3Aa.jpg"})
			activity.getContentResolver().takePersistableUriPermission(Uri.parse(grant), Intent.FLAG_GRANT_READ_URI_PERMISSION);
		List<String> roots = new ArrayList<>();
		for (FolderInfo f : FolderListFactory.listStorageFolders(activity, store, ""))
			if (((String) f.getPayload()).startsWith("content"))
				roots.add(f.getName() + " " + f.getPayload());
		// The root is named from the decoded tree id. Its payload is the tree URI extended with
		// the document path of the tree's top folder, ending in an encoded '/'.
		assertEquals("[primary:DCIM " + tree + "/document/primary%3ADCIM%2F]", roots.toString());
	}

	/** The ascending order: kind 19 (a storage folder) first, then the other kinds in one order either way round. */
	@Test
	@SuppressWarnings("unchecked")
	public void ascendingFolderOrder() {
		// Kinds 16, 14 and 19. The names are only there to tell the folders apart in a failing
		// assertion.
		FolderInfo month = new ParcelableObjectFolder(16, "p", "June", 0, 0, null);
		FolderInfo day = new ParcelableObjectFolder(14, "p", "1 June", 0, 0, null);
		FolderInfo storage = new ParcelableObjectFolder(19, "p", "DCIM", 0, 0, null);
		Comparator<Object> c = new biz.pelterix.android.commons.objects.FolderComparator(true);
		// Comparing in both directions must give opposite signs, as Collections.sort requires of a
		// comparator.
		assertEquals(-Integer.signum(c.compare(month, day)), Integer.signum(c.compare(day, month)));
		List<FolderInfo> folders = new ArrayList<>(Arrays.asList(month, storage, day));
		Collections.sort(folders, c);
		// The storage folder comes first, then the day folder (kind 14) before the month folder
		// (kind 16).
		assertEquals(Arrays.asList(storage, day, month), folders);
	}

	@Test
	public void byPathOnProviderRoot() {
		// a document right in the tree's root has no '/' in its id; the root folder has no name
		String root = "content://com.android.externalstorage.documents/tree/primary%3A/document/primary%3A";
		// After the volume prefix, the document id holds only the file name.
		store.storePhotoRecord(NODE, root + "f.jpg", "f.jpg", date(2023, 6, 12, 0), false, null);
		List<FolderInfo> folders = new ArrayList<>();
		for (FolderInfo f : store.listFolderPaths(false))
			if (((String) f.getPayload()).startsWith("content"))
				folders.add(f);
		// The single folder's name is empty, so the summary starts with a space.
		assertEquals(" 1/0 f.jpg [f.jpg]", summary(folders));
	}

	@Test
	public void byDayWeekMonthYear() {
		// b at midnight of the 11th belongs to the 11th only (half-open day range)
		String[] expected = {
				"2022-01-05 1/1 c.jpg [c.jpg], 2023-06-10 2/1 a.jpg [a.jpg, v.mp4], 2023-06-11 1/1 b.jpg [b.jpg]",
				"2022-01-03 1/1 c.jpg [c.jpg], 2023-06-05 3/2 b.jpg [a.jpg, b.jpg, v.mp4]",
				"2022-01-01 1/1 c.jpg [c.jpg], 2023-06-01 3/2 b.jpg [a.jpg, b.jpg, v.mp4]",
				"2022-01-01 1/1 c.jpg [c.jpg], 2023-01-01 3/2 b.jpg [a.jpg, b.jpg, v.mp4]"};
		// expected[mode - 14] is matched to the lists of modes 14 to 17. By the expected strings,
		// c (5 January 2022) goes to the 5th for day, to Monday the 3rd for week, and to the 1st
		// for month and year.
		for (int mode = 14; mode <= 17; mode++) {
			List<FolderInfo> folders = store.loadFolders(mode, false);
			// This is the FolderComparator from biz.pelterix.data.folder, not the objects one
			// tested in ascendingFolderOrder.
			Collections.sort(folders, new FolderComparator());
			assertEquals("mode " + mode, expected[mode - 14], summary(folders));
			// The first folder's kind equals the mode, so each list is built of folders of that
			// mode's kind.
			assertEquals(mode, folders.get(0).getKind());
		}
	}

	@Test
	public void byPlaceAndCountry() {
		// the service's geocoding pass
		RecordCursor missing = (RecordCursor) store.queryMissingLocation(2500);
		// a, b and c have positions but no place names yet; v has no position and is not counted.
		assertEquals(3, missing.getCount());
		while (missing.moveToNext()) {
			// c at latitude 48.857 is above 48.5, while a and b near 48.14 are below it, so only c
			// gets the Paris names.
			boolean paris = missing.getLatitude() > 48.5;
			store.updateLocationNames(missing.getNodeId(), missing.getObjectId(), paris ? "Paris" : "München", paris ? "France" : "Germany");
		}
		missing.close();
		// Once every row has names, nothing is left for the geocoding pass.
		assertEquals(0, store.queryMissingLocation(2500).getCount());

		// v has no position and lands in the "Not yet looked up" folder, which is listed ahead of
		// the named ones.
		assertEquals("Not yet looked up 1/0 v.mp4 [v.mp4], France, Paris 1/1 c.jpg [c.jpg], Germany, München 2/2 b.jpg [a.jpg, b.jpg]",
				summary(store.listPlaceFolders(false)));
		assertEquals("Not yet looked up 1/0 v.mp4 [v.mp4], France 1/1 c.jpg [c.jpg], Germany 2/2 b.jpg [a.jpg, b.jpg]",
				summary(store.listCountryFolders(false)));
	}

	/**
	 * HERE is 11 m from a, 880 m from b and 685 km from c. So the 100 m circle holds a, 1000 m
	 * adds b, and 1000 km adds c.
	 */
	@Test
	public void nearby() {
		// each circle shows its farthest item; 2000 km holds no more than 1000 km and is left out
		assertEquals("100.0 m 1/1 a.jpg [a.jpg], 1000.0 m 2/2 b.jpg [a.jpg, b.jpg], 1000000.0 m 3/3 c.jpg [a.jpg, b.jpg, c.jpg]",
				summary(store.nearbyFolders(HERE, new double[]{100, 1000, 1_000_000, 2_000_000})));
	}

	@Test
	public void recent() {
		// Ages are measured back from the current time, so these two files are dated relative to
		// it.
		long now = System.currentTimeMillis();
		// s is ten days old and has a position; r is an hour old and has none.
		add("/sdcard/DCIM/s.jpg", new Date(now - 10 * DAY), new GeoPoint(52.52, 13.405));
		add("/sdcard/DCIM/r.jpg", new Date(now - 3_600_000L), null);
		// each age shows its earliest item; two days hold no more than one day and are left out
		assertEquals("86400000 ms 1/0 r.jpg [r.jpg], 2592000000 ms 2/1 s.jpg [r.jpg, s.jpg]",
				summary(store.recentFolders(new long[]{DAY, 2 * DAY, 30 * DAY}, false)));
	}
}
