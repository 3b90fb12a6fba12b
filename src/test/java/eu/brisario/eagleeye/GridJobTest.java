/*
 * Drives the app's screens end to end: it writes JPEGs under a DCIM folder on external storage,
 * starts the scan service and indexes them, then opens the grid, the chooser and the folder picker
 * from the same intents the app sends. The static DCIM field is set at the start of each test, and
 * every path helper resolves against it, so it must be set before file() is used. A copy, move,
 * rename or delete only happens when runFileOperation hands the queued intent to
 * ObjectOperationIntentService. All waiting goes through awaitTrue, which pumps the main looper
 * until a condition holds or ten seconds pass; GridRulesTest reuses these static helpers.
 */
package eu.brisario.eagleeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.objects.MediaListAdapter;
import biz.pelterix.android.commons.objects.ParcelableObjectFolder;
import biz.pelterix.android.commons.preview.ObjectStore;
import biz.pelterix.android.commons.storage.ScanPaths;
import biz.pelterix.data.folder.FolderInfo;
import biz.pelterix.storage.model.ObjectRef;
import eu.brisario.TestPhotos;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** The grid, the chooser's folder popup and the destination picker, run through the screens as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class GridJobTest {

	/**
	 * Root for every relative path in both test classes; reassigned by each test because the
	 * storage root can differ between runs.
	 */
	static File DCIM;

	@Test
	public void gridOpenShareCopyMoveDelete() throws Exception {
		DCIM = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// Day 10 + i gives a the oldest date and e the newest, so the default newest-first grid
		// reads e down to a.
		for (int i = 0; i < 5; i++) // a..e, e the newest
			TestPhotos.write(file("Trip/" + (char) ('a' + i) + ".jpg"), "2023:06:1" + i + " 10:00:00");
		// Home and Work start with one undated photo each, so the copy and move checks can see the
		// new files beside the existing ones.
		TestPhotos.write(file("Home/h.jpg"), null);
		TestPhotos.write(file("Work/w.jpg"), null);
		EagleEyeService service = scan();
		// View mode 1 is the value the chooser's tiles item sends.
		PhotoGridActivity grid = openGrid(service, "Trip", 1);
		assertEquals("[e.jpg, d.jpg, c.jpg, b.jpg, a.jpg]", names(grid));

		// Row 1 is d.jpg; the assertion joins the gallery's short class name without its leading
		// dot, the sort mode extra and the record that the passed reference resolves to.
		await(grid).getChildAt(1).performClick();
		Intent open = shadowOf(grid).getNextStartedActivity();
		assertEquals("MediaGalleryActivity 0 [d.jpg]", open.getComponent().getShortClassName().substring(1) + " " + open.getIntExtra("sortMode", -1)
				+ " " + names(service.getFolderStore().queryByKey((ObjectRef) open.getSerializableExtra("objectReference"))));
		// A long click on row 0 starts the action mode, and select-all then takes in all five
		// rows, which the subtitle counts.
		ActionMode mode = select(grid, 0);
		mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
		assertEquals("5 objects", mode.getSubtitle());
		mode.getMenu().performIdentifierAction(R.id.menu_share, 0);
		// The share intent arrives wrapped in the started one, so it is unpacked from
		// EXTRA_INTENT.
		Intent share = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).contains(Uri.fromFile(file("Trip/e.jpg"))));
		select(grid, 0, 1).getMenu().performIdentifierAction(R.id.menu_collage, 0);
		assertEquals(2, ((List<?>) shadowOf(grid).getNextStartedActivity().getSerializableExtra("uris")).size());

		// Rows 0 and 1 are e and d; the move then takes rows 2 and 3, c and b, so Trip shrinks to
		// e, d, a once the grid refreshes.
		transfer(grid, R.id.menu_copy, "Home", 0, 1);
		assertEquals("[d.jpg, e.jpg, h.jpg]", contents(service, "Home"));
		transfer(grid, R.id.menu_move, "Work", 2, 3);
		assertEquals("[b.jpg, c.jpg, w.jpg]", contents(service, "Work"));
		assertFalse(file("Trip/b.jpg").exists());
		awaitNames(grid, "[e.jpg, d.jpg, a.jpg]");

		// After the move, row 2 is a.jpg; only the confirmation's positive button queues the
		// delete intent.
		select(grid, 2).getMenu().performIdentifierAction(R.id.menu_delete, 0);
		dialog(grid, "Delete Objects Confirmation Dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runFileOperation();
		assertFalse(file("Trip/a.jpg").exists());
		awaitNames(grid, "[e.jpg, d.jpg]");
	}

	/**
	 * Plays a copy or move through the picker: the grid starts it for a result, the picker is
	 * built from that very intent so it receives the grid's extras, a click on the target folder
	 * sets the picker's result, and that result is fed back to the grid, which queues the
	 * operation that runFileOperation then executes.
	 */
	private static void transfer(PhotoGridActivity grid, int item, String folder, int... rows) {
		select(grid, rows).getMenu().performIdentifierAction(item, 0);
		Intent pick = shadowOf(grid).getNextStartedActivityForResult().intent;
		FolderPickerActivity picker = Robolectric.buildActivity(FolderPickerActivity.class, pick).setup().get();
		click(picker, folder, false);
		shadowOf(grid).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		runFileOperation();
	}

	@Test
	public void chooserPopupAndPick() throws Exception {
		DCIM = new File(Environment.getExternalStorageDirectory(), "DCIM");
		TestPhotos.write(file("Trip/a.jpg"), null);
		EagleEyeService service = scan();
		PhotoFolderChoiceActivity chooser = Robolectric.buildActivity(PhotoFolderChoiceActivity.class,
				new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup().get();
		GridView folders = chooser.findViewById(android.R.id.list);
		// The one indexed folder, Trip, must show as a single tile before position 0's popup can
		// be used.
		awaitTrue(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 1);
		String started = "";
		IntentForResult open = null;
		for (int item : new int[] {R.id.menu_small_tiles, R.id.menu_list, R.id.menu_gallery, R.id.menu_slideshow, R.id.menu_tiles}) {
			popup(folders, item);
			open = shadowOf(chooser).getNextStartedActivityForResult();
			// Action and request code are compared as one concatenated string, so each item must
			// start its screen for a result and keep the caller's GET_CONTENT action.
			assertEquals(Intent.ACTION_GET_CONTENT + 20484, open.intent.getAction() + open.requestCode);
			started += open.intent.getComponent().getShortClassName() + open.intent.getIntExtra("viewMode", 0) + open.intent.getBooleanExtra("slideshow", false);
		}
		// Small tiles and list open the grid with modes 3 and 2, gallery and slideshow both open
		// the gallery and differ only in the slideshow flag, and tiles opens the grid with mode 1.
		assertEquals(".PhotoGridActivity3false.PhotoGridActivity2false.MediaGalleryActivity0false.MediaGalleryActivity0true.PhotoGridActivity1false", started);
		// The last intent, from the tiles item, is replayed into a grid; in this pick flow a click
		// returns the photo's file URI as the result instead of opening it.
		PhotoGridActivity grid = Robolectric.buildActivity(PhotoGridActivity.class, open.intent).setup().get();
		await(grid).getChildAt(0).performClick();
		assertEquals(Uri.fromFile(file("Trip/a.jpg")), shadowOf(grid).getResultIntent().getData());

		// Renaming Trip to Trips through the popup moves the directory on disk once the service
		// runs.
		popup(folders, R.id.menu_rename);
		ok(chooser, "Rename Folder Dialog", "Trips");
		runFileOperation();
		assertTrue(file("Trips/a.jpg").exists());
	}

	/** A folder without a URI (the folder list shows such rows) gets its popup, with neither rename nor ignore. */
	@Test
	public void popupOfAFolderWithoutUri() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (int kind : new int[] {19, 1}) {
			FolderNavigator.instance.onFolderLongClick(activity, null, new ParcelableObjectFolder(kind, null, "Trip", 1, 0, null), new View(activity));
			Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
			MenuItem rename = menu.findItem(R.id.menu_rename);
			// The rename check passes when the item is hidden or disabled; only one both visible
			// and enabled fails.
			assertEquals(kind + " false false", kind + " " + menu.findItem(R.id.menu_ignore_directory).isVisible() + " " + (rename.isVisible() && rename.isEnabled()));
		}
	}

	/**
	 * Long-clicks position 0 of the folder grid to open its popup, then picks the item from the
	 * most recent popup.
	 */
	private static void popup(GridView folders, int item) {
		folders.getOnItemLongClickListener().onItemLongClick(folders, folders, 0, 0);
		popupItem(item);
	}

	@Test
	public void pickerStorageTree() throws Exception {
		// Only the service is started here; nothing is indexed, since the picker browses the file
		// system itself.
		AppHost.startService();
		HashSet<String> objects = new HashSet<>();
		// The set stays empty; paste must hand this same set back.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderPickerActivity.class).putExtra("objects", objects);
		FolderPickerActivity picker = Robolectric.buildActivity(FolderPickerActivity.class, intent).setup().get();
		await(picker);
		String root = Environment.getExternalStorageDirectory().getPath(); // moved once the app asked for its cache dirs
		DCIM = new File(root, "DCIM");
		file("Home").mkdirs();
		// After the system-storage item the rows show the storage root; clicking it, then DCIM,
		// descends into DCIM.
		shadowOf(picker).clickMenuItem(R.id.menu_system);
		click(picker, root, false);
		click(picker, "DCIM", false);

		shadowOf(picker).clickMenuItem(R.id.menu_new_folder);
		// OK with an empty name opens no Create Folder Dialog, so nothing is queued; the second
		// attempt with "New" reaches the service.
		ok(picker, "New Folder Dialog", "");
		assertNull(picker.getFragmentManager().findFragmentByTag("Create Folder Dialog"));
		shadowOf(picker).clickMenuItem(R.id.menu_new_folder);
		ok(picker, "New Folder Dialog", "New");
		runFileOperation();
		assertTrue(file("New").isDirectory());

		// A long click on a row opens that folder's popup.
		click(picker, "Home", true);
		popupItem(R.id.menu_rename);
		ok(picker, "Rename Folder Dialog", "House");
		runFileOperation();
		assertTrue(file("House").isDirectory());
		click(picker, "House", true);
		popupItem(R.id.menu_ignore_directory);
		// Null keeps the path the dialog filled in, which is then stored in the scan ignore list.
		ok(picker, "IgnoreDirDialog", null);
		assertTrue(ScanPaths.getIgnorePaths(picker).contains(file("House").getPath()));

		click(picker, "New", false); // a directory: the picker descends
		// Paste returns the current folder's URI with a trailing slash, plus the objects set
		// unchanged.
		shadowOf(picker).clickMenuItem(R.id.menu_paste);
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Uri.fromFile(file("New")) + "/ " + objects, result.getStringExtra("uri") + " " + result.getSerializableExtra("objects"));
	}

	/** A screen closed after the scan service went away still releases its bind. */
	@Test
	public void pickerUnbindsAfterDisconnect() {
		AppHost.startService();
		ActivityController<FolderPickerActivity> controller = Robolectric.buildActivity(FolderPickerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FolderPickerActivity.class).putExtra("objects", new HashSet<>())).setup();
		await(controller.get());
		// Simulates the service dropping its connection before the screen is destroyed; the
		// activity itself is the ServiceConnection checked below.
		controller.get().onServiceDisconnected(null);
		controller.destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(controller.get()));
	}

	/**
	 * With DCIM still null, java.io.File takes the path as relative to the working directory.
	 */
	static File file(String path) {
		return new File(DCIM, path);
	}

	/**
	 * The first row is long-clicked to start the action mode, and each further row is clicked to
	 * add it; rows index the children laid out by await, and the mode is read from the activity's
	 * private actionMode field.
	 */
	static ActionMode select(PhotoGridActivity grid, int... rows) {
		RecyclerView view = await(grid);
		view.getChildAt(rows[0]).performLongClick();
		for (int i = 1; i < rows.length; i++)
			view.getChildAt(rows[i]).performClick();
		return ReflectionHelpers.getField(grid, "actionMode");
	}

	/** Hands the intent the dialog started to the service, as the platform does (Robolectric runs no IntentService). */
	static void runFileOperation() {
		// Idling first lets the dialog's start request reach the queue; create and handleIntent
		// then run the service, and the idles between let main-thread posts such as dialog updates
		// and grid refreshes run.
		idle();
		IntentServiceController<ObjectOperationIntentService> service = Robolectric.buildIntentService(ObjectOperationIntentService.class, nextOperation()).create();
		idle();
		service.handleIntent();
		idle();
	}

	/**
	 * Skips started services that are not the operation service, such as the scan service's
	 * starts; once none is left the call gets no intent and fails at getComponent.
	 */
	static Intent nextOperation() {
		Intent intent;
		do
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (intent.getComponent() == null || !intent.getComponent().getClassName().endsWith("ObjectOperationIntentService"));
		return intent;
	}

	/** Indexes as the service imports a file, after the start's scans (of the media store, empty here). */
	static EagleEyeService scan() throws Exception {
		EagleEyeService service = AppHost.startService();
		// Three sleep-and-wait rounds let a scan started after an earlier round has finished
		// complete too; each wait allows up to 30 s.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(300);
			AppHost.awaitScan(service, 30000);
		}
		// Every entry of DCIM must be a directory, since listFiles on a plain file yields null.
		for (File dir : DCIM.listFiles())
			for (File file : dir.listFiles())
				service.importImage(Uri.fromFile(file).toString());
		return service;
	}

	/**
	 * Linear search of the store's folder list by name; the first match wins, and null comes back
	 * when no folder has that name.
	 */
	static FolderInfo folder(EagleEyeService service, String name) {
		for (FolderInfo f : ((ObjectStore) service.getFolderStore()).listFolderPaths(false))
			if (f.getName().equals(name))
				return f;
		return null;
	}

	static String contents(EagleEyeService service, String folder) {
		List<String> names = names(service.getFolderStore().queryObjects(folder(service, folder), false));
		// Sorted so the result does not depend on the store's query order.
		java.util.Collections.sort(names);
		return names.toString();
	}

	static PhotoGridActivity openGrid(EagleEyeService service, String folder, int viewMode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoGridActivity.class)
				.putExtra("objectFolder", (android.os.Parcelable) folder(service, folder)).putExtra("viewMode", viewMode);
		PhotoGridActivity grid = Robolectric.buildActivity(PhotoGridActivity.class, intent).setup().get();
		await(grid);
		return grid;
	}

	static MediaListAdapter adapter(Activity grid) {
		return (MediaListAdapter) await(grid).getAdapter();
	}

	static String names(Activity grid) {
		return names(adapter(grid).getCursor()).toString();
	}

	static void awaitNames(Activity grid, String expected) {
		awaitTrue(() -> names(grid).equals(expected));
		assertEquals(expected, names(grid));
	}

	/**
	 * Rewinding to -1 first walks the cursor from its first row even if it was read before; every
	 * row's text comes from the RecordCursor description.
	 */
	static List<String> names(android.database.Cursor cursor) {
		List<String> names = new ArrayList<>();
		for (cursor.moveToPosition(-1); cursor.moveToNext(); )
			names.add(((RecordCursor) cursor).getDescription().getText());
		return names;
	}

	static RecyclerView await(Activity activity) {
		RecyclerView view = activity.findViewById(R.id.recyclerView);
		awaitTrue(() -> view.getVisibility() == View.VISIBLE);
		// A fixed 1080 by 1920 layout makes getChildAt return laid-out rows; pinch centres its
		// fingers on x 540, half this width.
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 1920);
		return view;
	}

	static void click(Activity activity, String name, boolean longClick) {
		// The row is looked up again after the wait because the lambda's result is not kept.
		awaitTrue(() -> row(activity, name) != null);
		if (longClick)
			row(activity, name).performLongClick();
		else
			row(activity, name).performClick();
		idle();
	}

	/**
	 * Only rows currently laid out are searched, matched by the exact text of their folder_name
	 * view; null if none matches.
	 */
	static View row(Activity activity, String name) {
		RecyclerView list = await(activity);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.folder_name)).getText().toString().equals(name))
				return list.getChildAt(i);
		return null;
	}

	static void popupItem(int id) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the listener of the most recent popup directly, so the item must exist in that
		// popup's menu.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		idle();
	}

	static AlertDialog dialog(Activity activity, String tag) {
		// Idling first lets pending fragment transactions commit, so a dialog shown just before
		// can be found by its tag.
		idle();
		return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Types the text (null: keeps the one filled in) and presses OK. */
	static void ok(Activity activity, String tag, String text) {
		AlertDialog dialog = dialog(activity, tag);
		EditText field = AppHost.edit(dialog.getWindow().getDecorView());
		// Rename and ignore dialogs must be enabled and prefilled before typing; only dialogs
		// whose tag starts with "New" may start empty.
		awaitTrue(() -> field.isEnabled() && (field.length() > 0 || tag.startsWith("New")));
		if (text != null)
			field.setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void awaitTrue(Callable<Boolean> condition) {
		// Polls every 20 ms for up to ten seconds; on timeout it returns without failing, so
		// callers follow with their own assertion, as awaitNames does, and an exception from the
		// condition becomes an AssertionError.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call() && System.currentTimeMillis() < end) {
				idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		idle();
	}

	static void idle() {
		// Runs every task queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
