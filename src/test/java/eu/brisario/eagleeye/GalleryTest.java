/*
 * Runs the gallery screen over a real scan. Before each test, it writes three JPEGs into DCIM/Trip
 * and a blank video into DCIM/Clips; the JPEGs have date, GPS and caption, a date only, and no
 * EXIF. It then starts the app's service and waits until Trip holds three items. Tests open the
 * gallery as the folder popup or another app would, and drive swipes, touches, dialogs and menu
 * items. They deliver file-operation intents to their service by hand and check files on disk,
 * titles, captions and map state. await polls a condition for up to 30 s while running the main
 * looper, and fails on timeout.
 */
package eu.brisario.eagleeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;

import java.io.*;
import java.util.concurrent.*;

import biz.pelterix.android.commons.preview.*;
import biz.pelterix.android.commons.service.*;
import biz.pelterix.android.commons.video.*;
import biz.pelterix.data.folder.*;
import eu.brisario.*;
import eu.brisario.android.commons.*;
import eu.brisario.android.commons.gallery.*;
import eu.brisario.android.commons.image.*;
import eu.brisario.android.commons.metadata.*;

/** The gallery on a scanned folder of photos with EXIF date, GPS and caption, with a date only, without EXIF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

	Application app = RuntimeEnvironment.getApplication();
	File dir;
	EagleEyeService service;

	@Before
	public void scan() throws Exception {
		// Robolectric's native graphics load on first use: on the test thread, not the app's scan thread.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Trip");
		File a = TestPhotos.write(new File(dir, "a.jpg"), "2023:06:10 10:00:00", 48.137, 11.575);
		// The caption is written through the cache folder as scratch.
		ImageMetadata.writeCaption(app, Uri.fromFile(a), app.getCacheDir(), "Am See");
		TestPhotos.write(new File(dir, "b.jpg"), "2023:06:11 12:00:00");
		TestPhotos.write(new File(dir, "c.jpg"), null);
		new File(dir.getParentFile(), "Clips").mkdirs();
		// 4096 zero bytes named .mp4 are enough for the scan to list a Clips folder, which
		// playsAVideo waits for.
		java.nio.file.Files.write(new File(dir.getParentFile(), "Clips/v.mp4").toPath(), new byte[4096]);
		service = AppHost.startService();
		service.requestScan(ScannerService.ALL);
		// Waits until Trip is indexed with all three photos; Clips may still be scanning.
		await(() -> folder("Trip") != null && folder("Trip").getItemCount() == 3);
	}

	/**
	 * The first folder with that name, or null until the scan lists it.
	 */
	FolderInfo folder(String name) {
		for (FolderInfo f : ((ObjectStore) service.getFolderStore()).listFolderPaths(false))
			if (name.equals(f.getName()))
				return f;
		return null;
	}

	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Calls the condition once more, so a timeout fails here with a message instead of
		// passing.
		assertTrue("timed out", done.call());
	}

	/** Opens the gallery as the folder popup's "gallery" or "slideshow" item does; waits for its first item. */
	MediaGalleryActivity openFolder(boolean slideshow) throws Exception {
		Intent intent = new Intent(app, MediaGalleryActivity.class).putExtra("objectFolder", (Parcelable) folder("Trip"))
				.putExtra("sortMode", 1).putExtra("slideshow", slideshow);
		MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class, intent).setup().get();
		await(() -> ((GalleryView) gallery.findViewById(R.id.gallery_view)).getMediaSupplier() != null);
		return gallery;
	}

	@Test
	public void swipesZoomsAndShowsDatesAndCaptions() throws Exception {
		MediaGalleryActivity gallery = openFolder(false);
		// The title is position/count, then the photo's EXIF date and time.
		assertTrue(title(gallery), title(gallery).matches("1/3: 6/10/23.*10:00.*"));
		TextView caption = gallery.findViewById(R.id.abstractCaption);
		await(() -> "Am See".equals(caption.getText().toString()));
		GalleryView view = gallery.findViewById(R.id.gallery_view);
		assertTrue(view.goToIndex(1));
		assertTrue(title(gallery), title(gallery).startsWith("2/3: 6/11/23"));
		// b.jpg has no caption, so the caption text is empty.
		assertEquals("", caption.getText().toString());
		// A double tap zooms the shown photo; the page read at pages[1] must then have a scale of
		// 4.
		view.onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(4.0, ReflectionHelpers.callInstanceMethod(((Object[]) ReflectionHelpers.getField(view, "pages"))[1], "getScale"), 0.001);
	}

	/** A drag that a parent takes over (cancel) ends there: the next drag moves the photo by its own distance only. */
	@Test
	public void dragCancelledByAParentEnds() throws Exception {
		GalleryView view = openFolder(false).findViewById(R.id.gallery_view);
		// A 50-pixel drag that ends with CANCEL; the position after it is the baseline.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 150, 100, 0));
		int x = ReflectionHelpers.getField(view, "centerBitmapPosX");
		// A new gesture far from the old one: a 10-pixel move must shift the photo by exactly 10,
		// so nothing from the cancelled drag carries over.
		view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 500, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(1000, 1010, MotionEvent.ACTION_MOVE, 510, 100, 0));
		assertEquals(x + 10, (int) ReflectionHelpers.getField(view, "centerBitmapPosX"));
	}

	/** Delivers the intent a file-operation dialog started to the service, as the platform does. */
	static void runFileOperation() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Skips the services started earlier, such as the app's own, until it reaches the
		// file-operation one; a null next service would throw, so the dialog must have started
		// one.
		do
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!ObjectOperationIntentService.class.getName().equals(intent.getComponent().getClassName()));
		// Built, created and handled by hand on this thread, so the operation finishes before the
		// test checks the disk.
		IntentServiceController<ObjectOperationIntentService> service = Robolectric.buildIntentService(ObjectOperationIntentService.class, intent).create();
		shadowOf(Looper.getMainLooper()).idle();
		service.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog(Activity activity, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		// Idles first, so the dialog fragment has been shown and its dialog exists.
		return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	@Test
	public void captionTypedIsSavedInTheFileAndShownAfterReopening() throws Exception {
		MediaGalleryActivity gallery = openFolder(false);
		// Right after opening, editing is not yet enabled, so the test waits for it.
		await(() -> gallery.findViewById(R.id.editCaption).isEnabled());
		gallery.findViewById(R.id.editCaption).performClick();
		AlertDialog edit = dialog(gallery, "Caption Dialog");
		EditText field = edit.findViewById(R.id.caption);
		assertEquals("Am See", field.getText().toString());
		field.setText("Grüße – 日本");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The caption reaches the file only once the started intent has been handled.
		runFileOperation();
		assertEquals("Grüße – 日本", ImageMetadata.readCaption(app, Uri.fromFile(new File(dir, "a.jpg"))));

		// A new gallery reads the caption from the file, not from the previous screen.
		TextView shown = openFolder(false).findViewById(R.id.abstractCaption);
		await(() -> "Grüße – 日本".equals(shown.getText().toString()));
	}

	/** Issue 8's part: pane size, map type, the path layer, and a marker added, dragged, saved and removed. */
	@Test
	public void mapPaneAndGeotagging() throws Exception {
		MediaGalleryActivity gallery = openFolder(false);
		((GalleryView) gallery.findViewById(R.id.gallery_view)).goToIndex(1);
		shadowOf(gallery).clickMenuItem(R.id.menu_small_map);
		// The small map gives the map pane a layout weight of 0.375.
		assertEquals(0.375f, ((LinearLayout.LayoutParams) gallery.findViewById(R.id.gallery_map).getLayoutParams()).weight, 0);
		GoogleMap map = ReflectionHelpers.getField(gallery, "googleMap");
		shadowOf(gallery).clickMenuItem(R.id.menu_map_terrain);
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());

		shadowOf(gallery).clickMenuItem(R.id.menu_geotagging_mode);
		ActionMode mode = ReflectionHelpers.getField(gallery, "geoTagActionMode");
		mode.getMenu().performIdentifierAction(R.id.menu_add_position, 0);
		// Adding a position puts one marker on the map; dragging it to 48.2, 11.6 is what makes
		// the save item visible.
		map.dragMarkerForTest(map.getMarkersForTest().get(0), new LatLng(48.2, 11.6));
		assertTrue(mode.getMenu().findItem(R.id.menu_save_position).isVisible());
		mode.getMenu().performIdentifierAction(R.id.menu_save_position, 0);
		runFileOperation();
		File b = new File(dir, "b.jpg");
		// b.jpg had a date but no GPS, and now holds the dragged position.
		assertEquals("48.20000 11.60000", ImageMetadataTest.gps(b));
		// The folder's unread count is 2 here and goes back to 1 once the position is removed.
		assertEquals(2, folder("Trip").getUnreadCount());
		// The path layer joins the two located photos, a.jpg and b.jpg, with one polyline of two
		// points.
		await(() -> map.getPolylinesForTest().size() == 1 && map.getPolylinesForTest().get(0).getPoints().size() == 2);

		mode.getMenu().performIdentifierAction(R.id.menu_remove_position, 0);
		assertEquals(0, map.getMarkersForTest().size());
		mode.getMenu().performIdentifierAction(R.id.menu_save_position, 0);
		runFileOperation();
		assertEquals(null, ImageMetadataTest.gps(b));
		assertEquals(1, folder("Trip").getUnreadCount());
	}

	/** The delay set in its dialog while the slideshow runs: the next photo after it, and back to the first after the last. */
	@Test
	public void slideshowAdvancesAtTheSetDelay() throws Exception {
		MediaGalleryActivity gallery = openFolder(true);
		shadowOf(gallery).clickMenuItem(R.id.menu_slideshow_delay);
		AlertDialog delay = dialog(gallery, "Delay Dialog");
		((NumberPicker) delay.findViewById(R.id.numberPicker)).setValue(1);
		delay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GalleryView view = gallery.findViewById(R.id.gallery_view);
		// Timing starts at index 1, so opening the screen and setting the delay are not counted.
		await(() -> view.getCurrentIndex() == 1);
		long start = System.currentTimeMillis();
		await(() -> view.getCurrentIndex() == 2);
		long took = System.currentTimeMillis() - start;
		assertTrue("advanced after " + took + " ms", took >= 800 && took < 2000);
		// After the last photo, at index 2, it wraps back to index 0.
		await(() -> view.getCurrentIndex() == 0);
	}

	@Test
	public void shareDetailsEditCopyAndDelete() throws Exception {
		MediaGalleryActivity gallery = openFolder(false);
		Uri a = Uri.fromFile(new File(dir, "a.jpg"));
		shadowOf(gallery).clickMenuItem(R.id.menu_share);
		// Share sends the file URI of a.jpg, the photo shown first.
		assertEquals(Intent.ACTION_SEND + " " + a, sent(gallery));
		shadowOf(gallery).clickMenuItem(R.id.menu_details);
		View rows = Robolectric.buildActivity(ImageMetadataActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get().findViewById(AppResources.IdResources.metadata_view);
		// Waits until the GPS rows appear before reading all the texts.
		await(() -> texts(rows, new StringBuilder()).contains("GPS Latitude"));
		String all = texts(rows, new StringBuilder());
		assertTrue(all, all.contains("Size 0.00 MB") && all.contains("Date/Time Original 2023:06:10 10:00:00") && all.contains("Caption/Abstract Am See"));

		shadowOf(gallery).clickMenuItem(R.id.menu_edit);
		ShadowActivity.IntentForResult edit = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_EDIT + " " + a, edit.intent.getAction() + " " + edit.intent.getData());
		GalleryView view = gallery.findViewById(R.id.gallery_view);
		Object before = view.getMediaSupplier();
		// A RESULT_OK from the editor makes the gallery reload, which shows as a new media
		// supplier.
		shadowOf(gallery).receiveResult(edit.intent, Activity.RESULT_OK, null);
		await(() -> view.getMediaSupplier() != before);

		shadowOf(gallery).clickMenuItem(R.id.menu_copy);
		Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
		File home = new File(dir.getParentFile(), "Home");
		home.mkdirs();
		// The picker's answer: the target folder's file URI with a trailing slash, plus the
		// objects that the request carried.
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("uri", Uri.fromFile(home) + "/")
				.putExtra("objects", pick.getSerializableExtra("objects")));
		runFileOperation();
		assertTrue(new File(home, "a.jpg").exists());

		shadowOf(gallery).clickMenuItem(R.id.menu_delete);
		dialog(gallery, "Delete Object Dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runFileOperation();
		assertTrue(!new File(dir, "a.jpg").exists());
		// With a.jpg gone, b.jpg is shown first of two.
		await(() -> title(gallery).startsWith("1/2: 6/11/23"));
	}

	/** A photo that another app sends: the manifest routes it to the gallery, which shows its folder at it (newest first), after a turn too. */
	@Test
	public void opensAPhotoThatAnotherAppSends() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, "b.jpg")), "image/jpeg");
		// The manifest must route an image VIEW intent to the gallery.
		assertEquals(MediaGalleryActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		ActivityController<MediaGalleryActivity> controller = Robolectric.buildActivity(MediaGalleryActivity.class, intent).setup();
		// b.jpg is shown at position 2 of 3.
		await(() -> title(controller.get()).startsWith("2/3: 6/11/23"));
		// turned: shown again at it
		controller.recreate();
		await(() -> title(controller.get()).startsWith("2/3: 6/11/23"));
	}

	/** What the share chooser the activity started sends. */
	static String sent(Activity a) {
		// The ACTION_SEND that the chooser offers, carried in its EXTRA_INTENT.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		return send.getAction() + " " + send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	static String title(Activity a) {
		// String.valueOf makes a missing title read "null" instead of throwing.
		return String.valueOf(a.getActionBar().getTitle());
	}

	static String texts(View v, StringBuilder s) {
		// Appends each TextView's text and a space, depth first; a TextView that is also a
		// ViewGroup has its children walked too.
		if (v instanceof TextView)
			s.append(((TextView) v).getText()).append(' ');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), s);
		return s.toString();
	}

	/** A video in the gallery plays in the app's player (which another app can send videos to too); rotate, share. */
	@Test
	public void playsAVideo() throws Exception {
		await(() -> folder("Clips") != null);
		Intent intent = new Intent(app, MediaGalleryActivity.class).putExtra("objectFolder", (Parcelable) folder("Clips"));
		MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class, intent).setup().get();
		await(() -> gallery.findViewById(R.id.video).isShown());
		gallery.findViewById(R.id.video).performClick();
		Intent view = shadowOf(gallery).getNextStartedActivity();
		Uri video = Uri.fromFile(new File(dir.getParentFile(), "Clips/v.mp4"));
		// Resolving the started intent checks that the manifest leads to the player, with the file
		// URI of v.mp4 as its data.
		assertEquals(VideoPlayerActivity.class.getName() + " " + video, app.getPackageManager().resolveActivity(view, 0).activityInfo.name + " " + view.getData());
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, view).setup().get();
		assertTrue(VideoTest.play(player).isPlaying());
		await(() -> "v.mp4".equals(title(player)));
		shadowOf(player).clickMenuItem(R.id.menu_rotate_screen);
		// Rotate requests landscape orientation.
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
		shadowOf(player).clickMenuItem(R.id.menu_share);
		assertEquals(Intent.ACTION_SEND + " " + video, sent(player));
	}
}
