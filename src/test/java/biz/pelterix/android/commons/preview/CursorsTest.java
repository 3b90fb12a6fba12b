/*
 * Checks how a folder's contents are ordered and filtered, using the four files that addScan
 * stores. A folder's query is either wrapped in SortedCursor and re-sorted by a SortKey, or
 * wrapped in FilteredCursor with a ClosedTimeRangeFilter. The result is then read back as names,
 * in cursor order. Each test relies on the base class's openStore having made the store before
 * scan() fills it.
 */
package biz.pelterix.android.commons.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.cache.filter.ClosedTimeRangeFilter;
import biz.pelterix.android.commons.cache.filter.FilteredCursor;
import biz.pelterix.android.commons.sorting.DateSortKey;
import biz.pelterix.android.commons.sorting.DistanceSortKey;
import biz.pelterix.android.commons.sorting.NameSortKey;
import biz.pelterix.android.commons.sorting.SortKey;
import biz.pelterix.android.commons.sorting.SortedCursor;
import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.scan.ObjectId;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A folder's contents sorted as the grid's sort menu sorts them, and the filters under them. */
@RunWith(RobolectricTestRunner.class)
public class CursorsTest extends StoreTestBase {

	@Before
	public void scan() {
		addScan();
	}

	/**
	 * The cast needs the folder query to return a RecordCursor. The cursor is re-sorted in place
	 * by the key, and names closes it, so the caller holds nothing open.
	 */
	private List<String> sorted(FolderInfo folder, boolean positionedOnly, SortKey key) {
		SortedCursor cursor = new SortedCursor((RecordCursor) store.queryObjects(folder, positionedOnly));
		cursor.sortBy(key);
		return names(cursor);
	}

	@Test
	public void monthSortedByDateDistanceName() {
		// June 2023 is the only folder in this list with three items (a, b and v); the January
		// 2022 folder holds c alone.
		FolderInfo june = null;
		for (FolderInfo f : store.loadFolders(16, false))
			if (f.getItemCount() == 3)
				june = f;
		// as ObjectGridActivity's sort menu: 0 newest first, 1 oldest first, 2/3 distance, 4/5 name
		assertEquals(Arrays.asList("b.jpg", "v.mp4", "a.jpg"), sorted(june, false, new DateSortKey(false, TZ)));
		// Oldest first: a at 10:00 on the 10th, then v at 20:00 the same day, then b at midnight
		// of the 11th.
		assertEquals(Arrays.asList("a.jpg", "v.mp4", "b.jpg"), sorted(june, false, new DateSortKey(true, TZ)));
		// an item without a position is farthest
		assertEquals(Arrays.asList("a.jpg", "b.jpg", "v.mp4"), sorted(june, false, new DistanceSortKey(HERE, true)));
		// Descending distance reverses the line above: v has no position and comes first as the
		// farthest, then b at 880 m, then a at 11 m.
		assertEquals(Arrays.asList("v.mp4", "b.jpg", "a.jpg"), sorted(june, false, new DistanceSortKey(HERE, false)));
		// Descending name order gives v, b, a.
		assertEquals(Arrays.asList("v.mp4", "b.jpg", "a.jpg"), sorted(june, false, new NameSortKey(false)));
		// the geo-only setting
		assertEquals(Arrays.asList("a.jpg", "b.jpg"), sorted(june, true, new NameSortKey(true)));
	}

	@Test
	public void pathFolderSortedByName() {
		// C.jpg has an upper-case name yet sorts after a and b. Name order must therefore ignore
		// case, since a plain String comparison would put 'C' before 'a'.
		add("/sdcard/DCIM/Camera/C.jpg", date(2020, 1, 1, 0), null);
		FolderInfo camera = null;
		for (FolderInfo f : store.listFolderPaths(false))
			if (f.getName().equals("Camera"))
				camera = f;
		assertEquals(Arrays.asList("a.jpg", "b.jpg", "C.jpg"), sorted(camera, false, new NameSortKey(true)));
	}

	@Test
	public void closedTimeRangeHoldsBothEnds() {
		// The results fit a range given as a length and an end. (b - a, b) runs from a exactly to
		// b and holds a, v and b. (b - a - 2, b - 1) runs from a + 1 to b - 1, so a and b each
		// miss by one millisecond and only v is left.
		long a = date(2023, 6, 10, 10).getTime();
		long b = date(2023, 6, 11, 0).getTime();
		assertEquals(Arrays.asList("b.jpg", "a.jpg", "v.mp4"), names(new FilteredCursor(store.queryAllSummaries(), new ClosedTimeRangeFilter(b - a, b, TZ))));
		assertEquals(Collections.singletonList("v.mp4"), names(new FilteredCursor(store.queryAllSummaries(), new ClosedTimeRangeFilter(b - a - 2, b - 1, TZ))));
	}

	@Test
	public void unreadableDateMatchesNoRange() {
		// Rows with description_type 'vi' get a description blob that no date can be read from.
		// v.mp4 then drops out of the same range that held it in closedTimeRangeHoldsBothEnds, and
		// the filter does not fail.
		store.getWritableDatabase().execSQL("UPDATE objects SET description=X'00' WHERE description_type='vi'");
		long a = date(2023, 6, 10, 10).getTime();
		long b = date(2023, 6, 11, 0).getTime();
		assertEquals(Arrays.asList("b.jpg", "a.jpg"), names(new FilteredCursor(store.queryAllSummaries(), new ClosedTimeRangeFilter(b - a, b, TZ))));
	}

	@Test
	public void filteredCursorStepsBack() {
		long a = date(2023, 6, 10, 10).getTime();
		long b = date(2023, 6, 11, 0).getTime();
		// The filter keeps b, a, v at positions 0, 1, 2. From v at the end, moveToPrevious lands
		// on a at position 1, and move(-1) steps on to b. Positions count filtered rows, not rows
		// of the source.
		FilteredCursor c = new FilteredCursor(store.queryAllSummaries(), new ClosedTimeRangeFilter(b - a, b, TZ));
		assertTrue(c.moveToLast());
		assertTrue(c.moveToPrevious());
		assertEquals(1, c.getPosition());
		assertEquals("a.jpg", c.getDescription().getText());
		assertTrue(c.move(-1));
		assertEquals("b.jpg", c.getDescription().getText());
		// Closed by hand, because names, which closes its cursor, is not used here.
		c.close();
	}

	@Test
	public void videosFolderPositionedOnly() {
		// videos of two nodes: the position condition must hold for both
		store.storeVideoRecord(new ObjectId(2), "file:///sdcard/w.mp4", "w.mp4", date(2023, 1, 1, 0), false, null);
		// w is stored under another node, ObjectId(2), with no position; x is stored under NODE at
		// HERE.
		store.storeVideoRecord(NODE, "file:///sdcard/x.mp4", "x.mp4", date(2023, 1, 1, 0), false, HERE);
		FolderInfo videos = store.videosFolder();
		// The videos folder counts v from the scan plus both new videos, across both nodes.
		assertEquals(3, videos.getItemCount());
		List<String> names = names(store.queryObjects(videos, false));
		// Sorted, because the query's own order is not what this test checks.
		Collections.sort(names);
		assertEquals(Arrays.asList("v.mp4", "w.mp4", "x.mp4"), names);
		// Only x has a position. The positioned-only query must therefore apply its condition to
		// the rows of both nodes, dropping w as well as v.
		assertEquals(Collections.singletonList("x.mp4"), names(store.queryObjects(videos, true)));
	}
}
