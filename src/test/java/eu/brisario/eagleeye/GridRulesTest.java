/*
 * Checks the rules behind the grid and the file operations: sort orders and the criterion shown on
 * tiles, column counts per view mode, pinch zoom between modes, the balloon variant's one-time
 * notice, list dates, and the operation dialogs' reports, cancel and listener calls. Before each
 * test, index() writes three dated, geotagged Trip photos and one Home photo, fixes the device
 * location, indexes them through GridJobTest.scan and opens the Trip grid in view mode 1. It
 * leaves the service, the grid and the Home photo's bytes in fields for the tests, and file
 * operations run through GridJobTest's queue helpers.
 */
package eu.brisario.eagleeye;

import static eu.brisario.eagleeye.GridJobTest.DCIM;
import static eu.brisario.eagleeye.GridJobTest.await;
import static eu.brisario.eagleeye.GridJobTest.awaitNames;
import static eu.brisario.eagleeye.GridJobTest.contents;
import static eu.brisario.eagleeye.GridJobTest.dialog;
import static eu.brisario.eagleeye.GridJobTest.idle;
import static eu.brisario.eagleeye.GridJobTest.nextOperation;
import static eu.brisario.eagleeye.GridJobTest.openGrid;
import static eu.brisario.eagleeye.GridJobTest.runFileOperation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.scan.ObjectId;
import biz.pelterix.storage.model.ObjectRef;
import eu.brisario.TestPhotos;
import eu.brisario.android.commons.files.FileOpListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Set;

/** The rules the grid and the file operations rest on. */
@RunWith(RobolectricTestRunner.class)
public class GridRulesTest {

	EagleEyeService service;
	PhotoGridActivity grid;
	/**
	 * Home/a.jpg's bytes before any copy, so a refused overwrite can be checked byte for byte.
	 */
	byte[] home;

	@Before
	public void index() throws Exception {
		DCIM = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// from the device b is 1.1 km away, c 18 km, a 96 km; newest first: c, a, b
		TestPhotos.write(new File(DCIM, "Trip/a.jpg"), "2023:06:11 10:00:00", 49.0, 11.58);
		TestPhotos.write(new File(DCIM, "Trip/b.jpg"), "2023:06:10 10:00:00", 48.15, 11.58);
		TestPhotos.write(new File(DCIM, "Trip/c.jpg"), "2023:06:12 10:00:00", 48.30, 11.58);
		// The fix shares the photos' longitude, so every distance is pure latitude: b is 0.01
		// degrees north and a 0.86, about 111 km per degree, giving the 1.1 km and 95.6 km the
		// tiles show.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.14);
		here.setLongitude(11.58);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		home = Files.readAllBytes(TestPhotos.write(new File(DCIM, "Home/a.jpg"), null).toPath());
		service = GridJobTest.scan();
		grid = openGrid(service, "Trip", 1);
	}

	@Test
	public void sortOrdersAndCriterion() {
		// Each tap is paired with its expected order; after each, the first tile's text shows the
		// top photo's sort criterion.
		int[] items = {R.id.menu_sort_by_date_newest_first, R.id.menu_sort_by_date_oldest_first, R.id.menu_sort_by_distance_longest_first,
				R.id.menu_sort_by_name_a_z, R.id.menu_sort_by_name_z_a, R.id.menu_sort_by_distance_shortest_first};
		String[] orders = {"[c.jpg, a.jpg, b.jpg]", "[b.jpg, a.jpg, c.jpg]", "[a.jpg, c.jpg, b.jpg]",
				"[a.jpg, b.jpg, c.jpg]", "[c.jpg, b.jpg, a.jpg]", "[b.jpg, c.jpg, a.jpg]"};
		String criteria = "";
		for (int i = 0; i < items.length; i++) {
			tap(grid, items[i]);
			awaitNames(grid, orders[i]);
			criteria += tileText(grid) + ", ";
		}
		// Month 5 is June, since Calendar months start at 0; this is c's date, shown under newest
		// first.
		Date c = new GregorianCalendar(2023, 5, 12, 10, 0).getTime();
		assertEquals(DateFormat.getDateFormat(grid).format(c) + " " + DateFormat.getTimeFormat(grid).format(c)
				+ ", 95.6 km, a.jpg, c.jpg, 1.1 km, ", criteria.replaceFirst(", [^,]*, ", ", "));
		// A throwaway popup supplies a Menu for the grid's own option handlers; toggling the
		// criterion hides the tile text but keeps its space.
		Menu menu = new PopupMenu(grid, new View(grid)).getMenu();
		grid.onCreateOptionsMenu(menu);
		grid.onPrepareOptionsMenu(menu);
		grid.onOptionsItemSelected(menu.findItem(R.id.menu_show_sorting_criterion));
		assertEquals(View.INVISIBLE, await(grid).getChildAt(0).findViewById(R.id.object_text).getVisibility());
	}

	static String tileText(PhotoGridActivity grid) {
		return ((TextView) await(grid).getChildAt(0).findViewById(R.id.object_text)).getText().toString();
	}

	@Test
	public void viewModeColumns() {
		// tiles 110 dp (2..4 columns upright, ..6 across), list 260 dp, small tiles 60 dp (3..8, ..12)
		assertEquals("3 1 6", columnsOfModes("w411dp-h731dp-port"));
		assertEquals("2 1 3", columnsOfModes("w160dp-h400dp-port"));
		assertEquals("6 3 12", columnsOfModes("w900dp-h400dp-land"));
	}

	private String columnsOfModes(String qualifiers) {
		// The qualifiers must be set before the grid is built so the new activity gets that
		// configuration.
		RuntimeEnvironment.setQualifiers(qualifiers);
		PhotoGridActivity grid = openGrid(service, "Trip", 1);
		String columns = "";
		for (int item : new int[] {R.id.menu_tiles, R.id.menu_list, R.id.menu_small_tiles}) {
			tap(grid, item);
			columns += ((GridLayoutManager) await(grid).getLayoutManager()).getSpanCount() + " ";
		}
		return columns.trim();
	}

	@Test
	public void pinchStepsTheViewModes() {
		String modes = "";
		// Spreads go from 400 to 500 px apart and pinches from 500 to 380; the view type of row 0
		// reports the mode, 2 for list, 1 for tiles and 3 for small tiles.
		for (float[] pinch : new float[][] {{400, 500}, {400, 500}, {500, 380}, {500, 380}, {500, 380}}) {
			pinch(await(grid), pinch[0], pinch[1]);
			modes += GridJobTest.adapter(grid).getItemViewType(0);
		}
		// spreading: list, and list stays; pinching: tiles, small tiles, and small tiles stay
		assertEquals("22133", modes);
	}

	/** Two fingers moving apart (or together) from one span to another. */
	private static void pinch(View view, float from, float to) {
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		p[1].id = 1;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 256, MotionEvent.ACTION_POINTER_UP | 256};
		for (int step = 0; step <= 12; step++) {
			// Step 0 puts one finger down and step 1 the second at the start span; steps 2 to 10
			// move linearly to the end span, 11 holds it and 12 lifts the second finger, with
			// events 20 ms apart.
			float span = from + (to - from) * Math.min(Math.max(step - 1, 0), 9) / 9;
			MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			// The fingers sit symmetrically about x 540, the centre of the 1080 px layout.
			c[0].x = 540 - span / 2;
			c[1].x = 540 + span / 2;
			view.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, step < 2 ? actions[step] : step == 12 ? actions[2] : MotionEvent.ACTION_MOVE,
					step == 0 ? 1 : 2, p, c, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
		}
		GridJobTest.idle();
	}

	@Test
	public void balloonVariantShowsItsNoticeOnce() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoGridBalloonActivity.class)
				.putExtra("objectFolder", (android.os.Parcelable) GridJobTest.folder(service, "Trip"));
		// The same intent is used twice; the notice must appear on the first opening only.
		for (int i = 0; i < 2; i++) {
			PhotoGridBalloonActivity balloon = Robolectric.buildActivity(PhotoGridBalloonActivity.class, intent).setup().get();
			awaitNames(balloon, "[c.jpg, a.jpg, b.jpg]");
			assertEquals(i == 0, balloon.getFragmentManager().findFragmentByTag("New Collage Function Dialog") != null);
		}
	}

	@Test
	public void datesOfPhotosAndVideosInTheList() throws Exception {
		// a video (type 5, a plain date) beside the photos (type 3, a zoned date)
		Date date = new GregorianCalendar(2023, 5, 9, 20, 0).getTime();
		service.getFolderStore().storeVideoRecord(new ObjectId(1), Uri.fromFile(new File(DCIM, "Trip/v.mp4")).toString(), "v.mp4", date, true, null);
		tap(grid, R.id.menu_list);
		tap(grid, R.id.menu_sort_by_date_oldest_first);
		// The video, dated June 9, sorts ahead of b (June 10) in oldest-first order.
		awaitNames(grid, "[v.mp4, b.jpg, a.jpg, c.jpg]");
		java.text.DateFormat day = DateFormat.getMediumDateFormat(grid);
		assertEquals(day.format(date) + " " + day.format(new GregorianCalendar(2023, 5, 10).getTime()), dateText(0) + " " + dateText(1));
	}

	private String dateText(int row) {
		String text = ((TextView) await(grid).getChildAt(row).findViewById(R.id.media_date)).getText().toString();
		// Cuts off the time by finding the last colon and the space before it, so a text like "Jun
		// 9, 2023 8:00 PM" keeps "Jun 9, 2023".
		return text.substring(0, text.lastIndexOf(' ', text.lastIndexOf(':')));
	}

	@Test
	public void copyOntoAnExistingNameAndADeleteThatFails() throws Exception {
		// Copying a.jpg into Home, which already holds an a.jpg, must fail without touching either
		// file.
		grid.onObjectsCopied(Collections.singleton(ref("a.jpg")), Uri.fromFile(new File(DCIM, "Home")) + "/");
		runFileOperation();
		assertEquals("0\u2713 1\u274C [a.jpg File does already exist.]", report("Copy Files Dialog"));
		assertArrayEquals(home, Files.readAllBytes(new File(DCIM, "Home/a.jpg").toPath()));
		assertEquals("[a.jpg, b.jpg, c.jpg]", contents(service, "Trip"));

		// a record whose source the app can't reach (an MTP device) fails; its entry goes all the same
		service.getFolderStore().storePhotoRecord(new ObjectId(1), "mtp://camera/d.jpg", "d.jpg", new Date(), false, null);
		// The variable c refers to d.jpg; b deletes while d fails, yet both records are removed.
		ObjectRef b = ref("b.jpg"), c = ref("d.jpg");
		grid.deleteObjects(Arrays.asList(b, c));
		runFileOperation();
		assertEquals("1\u2713 1\u274C [d.jpg Scheme mtp not supported.]", report("Delete Objects Dialog"));
		assertFalse(new File(DCIM, "Trip/b.jpg").exists());
		assertFalse(service.getFolderStore().queryByKey(b).moveToFirst());
		assertFalse(service.getFolderStore().queryByKey(c).moveToFirst());
	}

	@Test
	public void cancelAMove() {
		grid.onObjectsMoved(Collections.singleton(ref("b.jpg")), Uri.fromFile(new File(DCIM, "Home")) + "/");
		AlertDialog dialog = dialog(grid, "Move Files Dialog");
		// The cancel button queues a second intent for the service, behind the move's.
		dialog.findViewById(R.id.cancel).performClick();
		// the platform hands the cancel to onStartCommand while the move waits in the queue
		IntentServiceController<ObjectOperationIntentService> controller =
				Robolectric.buildIntentService(ObjectOperationIntentService.class, nextOperation()).create();
		idle();
		// The cancel is delivered as start 2 before the queued move is handled, so the move sees
		// it and copies nothing.
		controller.get().onStartCommand(nextOperation(), 0, 2);
		controller.handleIntent();
		idle();
		assertFalse(new File(DCIM, "Home/b.jpg").exists());
		assertEquals("[a.jpg, b.jpg, c.jpg]", contents(service, "Trip"));
		assertFalse(dialog.isShowing());
	}

	/** The host hears how each operation ended (a cancel is no start); an end after the host is gone reaches no one. */
	@Test
	public void theHostHearsHowAnOperationEnded() {
		ActivityController<Host> screen = Robolectric.buildActivity(Host.class).setup();
		Host host = screen.get();
		// The number passed when the dialog is created comes back in every callback; a finished
		// delete reports completed with a null target.
		FileOperationDialog.newDeleteInstance(Collections.singleton(ref("b.jpg")), 3).show(host.getFragmentManager(), "delete");
		runFileOperation();
		String home = Uri.fromFile(new File(DCIM, "Home")) + "/";
		FileOperationDialog.newTransferInstance(Collections.singleton(ref("a.jpg")), 2, home).show(host.getFragmentManager(), "cancelled");
		dialog(host, "cancelled").findViewById(R.id.cancel).performClick();
		nextOperation(); // the cancelled move and its cancel: the service's side is cancelAMove's
		nextOperation();
		String heard = "[completed 3 null, failed 2]";
		assertEquals(heard, host.heard.toString());

		// The host is destroyed before the move runs: the move still happens, leaving Trip with
		// only a, but nothing more is heard.
		FileOperationDialog.newTransferInstance(Collections.singleton(ref("c.jpg")), 2, home).show(host.getFragmentManager(), "move");
		idle();
		screen.pause().stop().destroy();
		runFileOperation();
		assertEquals(heard, host.heard.toString());
		assertEquals("[a.jpg]", contents(service, "Trip"));
	}

	/**
	 * Records each callback as text in arrival order.
	 */
	public static class Host extends Activity implements FileOpListener {
		Set<String> heard = new LinkedHashSet<>(); // a batch's last item and its final report both end it
		public void onStarted(int operation) { heard.add("started " + operation); }
		public void onProgress(int operation) { heard.add("progress " + operation); }
		public void onCompleted(int operation, Uri target) { heard.add("completed " + operation + " " + target); }
		public void onFailed(int operation) { heard.add("failed " + operation); }
	}

	/**
	 * Walks every object in the store for the first record whose text equals the name; null when
	 * none matches.
	 */
	ObjectRef ref(String name) {
		RecordCursor cursor = (RecordCursor) service.getFolderStore().queryObjects(service.getFolderStore().allObjectsFolder(false), false);
		while (cursor.moveToNext())
			if (cursor.getDescription().getText().equals(name))
				return cursor.getItemKey();
		return null;
	}

	/** The dialog's status and error lines; with errors it stays open, showing OK. */
	String report(String tag) {
		AlertDialog dialog = dialog(grid, tag);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ok).getVisibility());
		ViewGroup errors = dialog.findViewById(R.id.errorMessages);
		String[] lines = new String[errors.getChildCount()];
		for (int i = 0; i < lines.length; i++)
			lines[i] = ((TextView) errors.getChildAt(i)).getText().toString();
		// The message line carries the success and failure counts, followed by each error line,
		// such as the already-existing a.jpg.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText() + " " + Arrays.toString(lines);
	}

	/** A user's taps are apart in time: the grid drops a refresh only when a later one has started. */
	private static void tap(Activity activity, int item) {
		SystemClock.sleep(1);
		shadowOf(activity).clickMenuItem(item);
	}
}
