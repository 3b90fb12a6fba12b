/*
 * Drives the folder choice screen through its start paths on three photos written into DCIM.
 * start() writes the photos, starts the service, builds the activity from the given intent and
 * waits until the grid's adapter lists two folders. await() is the shared poll: it idles the main
 * looper between checks so work posted from background threads can land. Each test then acts on
 * menus, clicks, permission results or activity results, and checks the intents that the activity
 * starts.
 */
package eu.brisario.eagleeye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.Callable;

import eu.brisario.TestPhotos;
import eu.brisario.android.commons.feedback.FeedbackManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	final Application app = RuntimeEnvironment.getApplication();
	final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

	/**
	 * Checks the condition, then idles the main looper and sleeps 50 ms, until the condition holds
	 * or 30 s pass. The final assertTrue calls the condition once more, so a timeout fails the
	 * test instead of returning quietly.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.call());
	}

	PhotoFolderChoiceActivity start(Intent intent) throws Exception {
		// Trip gets two photos, of which only a.jpg has coordinates, and Zoo gets one photo with
		// coordinates. The counts in the first test read this split, and the adapter count of 2
		// that start() waits for is the two folders.
		TestPhotos.write(new File(dcim, "Trip/a.jpg"), "2021:05:01 10:00:00", 48.2, 16.37);
		TestPhotos.write(new File(dcim, "Trip/b.jpg"), "2021:05:02 10:00:00");
		TestPhotos.write(new File(dcim, "Zoo/c.jpg"), "2022:01:01 10:00:00", 52.5, 13.4);
		AppHost.startService();
		PhotoFolderChoiceActivity activity = Robolectric.buildActivity(PhotoFolderChoiceActivity.class, intent.setClass(app, PhotoFolderChoiceActivity.class)).setup().get();
		GridView grid = activity.findViewById(android.R.id.list);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		return activity;
	}

	static String text(android.view.View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTheScannedFoldersWithCounts() throws Exception {
		PhotoFolderChoiceActivity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		GridView grid = activity.findViewById(android.R.id.list);
		// Measuring and laying out the grid in a 1000 by 2000 area makes it create its child
		// views; without this step getChildAt returns null.
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 2000);
		// Trip shows its name, a size of 2 (a.jpg and b.jpg) and 1 for b.jpg, the photo without
		// coordinates, which gives "Trip 2 1".
		assertEquals("Trip 2 1", text(grid.getChildAt(0), R.id.folder_name) + " " + text(grid.getChildAt(0), R.id.folder_size) + " " + text(grid.getChildAt(0), R.id.folder_non_geo_photos));
		assertEquals("Zoo", text(grid.getChildAt(1), R.id.folder_name));
		// Position 1 is Zoo; the click must start PhotoGridActivity with the chosen folder in the
		// objectFolder extra.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoGridActivity.class.getName(), open.getComponent().getClassName());
		assertNotNull(open.getParcelableExtra("objectFolder"));
	}

	/** One request (Android drops a second); a grant scans all. */
	@Test
	public void storagePermissionIsAskedAndAGrantScansAll() throws Exception {
		PhotoFolderChoiceActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// Android carries out requestPermissions as a startActivityForResult, with the permission
		// names in the REQUEST_PERMISSIONS_NAMES extra, which is how the request can be seen here.
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, asked.requestCode);
		String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
		// A grant of the first permission must be enough to start the scan. The start shows up as
		// the lastOneDriveScanStartTime key appearing in the UniversalReacherService preferences.
		activity.onRequestPermissionsResult(1, names, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		await(() -> app.getSharedPreferences("UniversalReacherService", 0).contains("lastOneDriveScanStartTime"));
	}

	@Test
	public void menuItemsAct() throws Exception {
		PhotoFolderChoiceActivity activity = start(new Intent(Intent.ACTION_MAIN));
		ShadowActivity shadow = shadowOf(activity);
		shadow.clickMenuItem(R.id.menu_scan);
		// Idling lets the dialog fragment's transaction commit, so that findFragmentByTag can find
		// the fragment.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Deep Scan Dialog")).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> app.getSharedPreferences("UniversalReacherService", 0).contains("lastOneDriveScanStartTime"));
		shadow.clickMenuItem(R.id.menu_recommend);
		// The recommend item starts a chooser, and the send intent it wraps sits in the chooser's
		// EXTRA_INTENT; the text of that intent must be the app's URL string.
		Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.url_eagleeye), send.getStringExtra(Intent.EXTRA_TEXT));
		// These are parallel arrays: clicking items[i] must start an intent whose data is
		// opened[i], and clicking the rate item must also mark the app as rated.
		int[] items = {R.id.menu_my_other_apps, R.id.menu_blog, R.id.menu_rate_app};
		String[] opened = {"market://search?q=Example%20Developer&c=apps", "http://blog.example", "market://details?id=eu.brisario.eagleeye"};
		for (int i = 0; i < items.length; i++) {
			shadow.clickMenuItem(items[i]);
			assertEquals(opened[i], shadow.getNextStartedActivity().getDataString());
		}
		assertTrue(FeedbackManager.isRated(activity));
		shadow.clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.menu_purchase_products);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentManager().findFragmentByTag("Purchase Dialog") instanceof InAppProductsDialog);
	}

	/** Where no app opens the store, the rating and recommendation prompts' store buttons close them; the rating counts. */
	@Test
	public void storeButtonsWithNoStoreApp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// no activity resolves, so the market links cannot open, as on a device with no store app.
		shadowOf(app).checkActivities(true);
		FeedbackManager.checkAndShow(activity, "Rate", "market://details?id=eu.brisario.eagleeye");
		eu.brisario.android.commons.feedback.RecommendationManager.checkAndShow(activity, "ad", android.R.layout.simple_list_item_1, "market://details?id=other");
		shadowOf(Looper.getMainLooper()).idle();
		// Presses the positive (store) button of each prompt in turn, and idles after each press
		// so the dismissal runs before the next lookup.
		for (String tag : new String[] {"FeedbackManager", "ad"}) {
			((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(FeedbackManager.isRated(activity));
	}

	@Test
	public void getContentRelaysThePickedImage() throws Exception {
		// Started as an image picker for another app: tapping a folder must open a pick of its own
		// for a result, and whatever comes back is handed on to the caller.
		PhotoFolderChoiceActivity activity = start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		GridView grid = activity.findViewById(android.R.id.list);
		grid.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(20484, pick.requestCode);
		Intent picked = new Intent().setData(Uri.parse("file:///a.jpg"));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		// Intent does not override equals, so this check holds only when the activity passes on
		// the very intent it received as its own result.
		assertEquals(picked, shadowOf(activity).getResultIntent());
	}
}
