/*
 * Drives the collage screen under Robolectric with native graphics. Tests write JPEGs into
 * DCIM/Trip, some with GPS positions, and start the screen with their URIs or a scanned folder.
 * They check the template previews, the popup's template sets, the map tile's markers, and the
 * saved and shared JPEG. Helpers keep the last activity controller and a map from each located
 * photo's URI to its position at four decimals, so markers and tiles compare as sorted strings.
 * After each action a test idles the main looper or runs frames, so tiles have loaded before
 * anything is checked.
 */
package eu.brisario.android.commons.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.brisario.TestPhotos;
import eu.brisario.android.commons.gallery.GalleryView;
import biz.pelterix.android.commons.preview.ObjectStore;
import biz.pelterix.android.commons.service.ScannerService;
import biz.pelterix.data.folder.FolderInfo;
import eu.brisario.eagleeye.AppHost;
import eu.brisario.eagleeye.EagleEyeService;
import eu.brisario.eagleeye.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageActivityTest {

	/**
	 * Filled by photos(); JUnit builds a new instance for each test, so each test has its own map.
	 * Only located photos are keys, so a tile that shows an unlocated photo adds no position.
	 */
	private final Map<Uri, String> positions = new HashMap<>();
	/**
	 * Set by open(), so a test can pause and resume the last screen it opened.
	 */
	private ActivityController<eu.brisario.eagleeye.CollageActivity> controller;

	/** Photos in DCIM/Trip at the given positions (lat, lon pairs; NaN for a photo without one). */
	private ArrayList<Uri> photos(double... latLon) throws Exception {
		ArrayList<Uri> uris = new ArrayList<>();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Trip");
		// Each photo takes a lat, lon pair, so i steps by 2 and the files are p0, p2, p4, and so
		// on; photos(48.1, 16.3, NaN, 0) writes p0.jpg at 48.1,16.3 and p2.jpg with no position.
		for (int i = 0; i < latLon.length; i += 2) {
			File file = new File(dir, "p" + i + ".jpg");
			boolean located = !Double.isNaN(latLon[i]);
			uris.add(Uri.fromFile(located ? TestPhotos.write(file, "2020:05:01 10:00:00", latLon[i], latLon[i + 1])
					: TestPhotos.write(file, "2020:05:01 10:00:00")));
			if (located) {
				// Uses the same format as markers(), so 48.1, 16.3 becomes "48.1000,16.3000" on
				// both sides of the comparison.
				positions.put(uris.get(uris.size() - 1), String.format("%.4f,%.4f", latLon[i], latLon[i + 1]));
			}
		}
		// Robolectric's native graphics set up their JNI class table on first use, which fails on the
		// app's loader threads; a first decode here sets it up on the test's thread.
		BitmapFactory.decodeFile(uris.get(0).getPath());
		return uris;
	}

	/** Starts the screen as the grid does, with the photos it selected. */
	private CollageActivity start(ArrayList<Uri> uris) {
		// Starts and binds the app's service before the screen is built, as the screen needs it.
		AppHost.startService();
		return open(new Intent().putExtra("uris", uris));
	}

	private CollageActivity open(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), eu.brisario.eagleeye.CollageActivity.class);
		controller = Robolectric.buildActivity(eu.brisario.eagleeye.CollageActivity.class, intent).setup();
		// Runs the work that setup posted, so the screen's first layout and dialogs exist when it
		// is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static List<GalleryView> photoTiles(CollageActivity activity) {
		// The collage's first child is the page; only its GalleryView children count as photo
		// tiles, and every other child is skipped.
		ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.collage)).getChildAt(0);
		List<GalleryView> tiles = new ArrayList<>();
		for (int i = 0; i < page.getChildCount(); i++) {
			if (page.getChildAt(i) instanceof GalleryView) {
				tiles.add((GalleryView) page.getChildAt(i));
			}
		}
		return tiles;
	}

	/** Runs the screen's frames (each view draws on a canvas of its size) for a second, so tiles load and the map fills. */
	private static void frames(CollageActivity activity) throws InterruptedException {
		// Twenty frames 50 ms apart give about a second; each frame idles the looper so posted
		// work runs, then renders every tile through toBitmap as a draw would.
		for (int frame = 0; frame < 20; frame++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (GalleryView tile : photoTiles(activity)) {
				tile.toBitmap();
			}
			Thread.sleep(50);
		}
		// One more idle runs what was posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> markers(CollageActivity activity) {
		List<String> result = new ArrayList<>();
		for (Marker marker : activity.getMap().getMarkersForTest()) {
			result.add(String.format("%.4f,%.4f", marker.getPosition().latitude, marker.getPosition().longitude));
		}
		// Sorted so the comparison with shownPositions ignores order; a duplicated marker stays in
		// the list and makes that comparison fail.
		Collections.sort(result);
		return result;
	}

	/** The positions of the photos the tiles show now. */
	private List<String> shownPositions(CollageActivity activity) {
		List<String> result = new ArrayList<>();
		for (GalleryView tile : photoTiles(activity)) {
			// The URI the tile shows now; a photo without a position finds no entry and adds
			// nothing.
			String position = positions.get(tile.getMediaSupplier().getUri(tile.getCurrentIndex()));
			if (position != null) {
				result.add(position);
			}
		}
		Collections.sort(result);
		return result;
	}

	@Test
	public void fourPhotosGiveACollageSavedAsJpegOfThePageRatioAndShared() throws Exception {
		// Four located photos, p0, p2, p4 and p6.
		CollageActivity activity = start(photos(48.1, 16.3, 48.2, 16.4, 48.3, 16.5, 48.4, 16.6));
		// The intro dialog is shown on the first start.
		assertNotNull(activity.getFragmentManager().findFragmentByTag("Geo Photo Collage Dialog"));
		ViewGroup previews = (ViewGroup) activity.findViewById(R.id.collageTemplateView);
		// One preview for each template in the set for 1; the test then clicks the first preview
		// and takes the same first layout for its checks.
		assertEquals(activity.getTemplatesForCount(1).size(), previews.getChildCount());
		previews.getChildAt(0).performClick();
		CollageLayout layout = activity.getTemplatesForCount(1).get(0);
		frames(activity);
		// Each tile of type 1 in the chosen layout becomes one GalleryView on the page.
		assertEquals(layout.countType(1), photoTiles(activity).size());

		shadowOf(activity).clickMenuItem(R.id.menu_save);
		shadowOf(Looper.getMainLooper()).idle();
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Collages").listFiles();
		assertEquals(1, saved.length);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads the type and size without the pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved[0].getPath(), options);
		assertEquals("image/jpeg", options.outMimeType);
		// Width over height must match the layout's ratio within 0.01.
		assertEquals(layout.getRatio(), options.outWidth / (double) options.outHeight, 0.01);
		// The media scanner was told about the saved file.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
		// The photo tiles hold the photos (TestPhotos paints each in a colour of its name).
		Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
		for (CollageTile tile : layout.getTiles()) {
			// Tile bounds are fractions of the page, so a tile's centre maps to JPEG pixels by
			// scaling; a tile with left 0 and width 0.5 on a 600-pixel-wide JPEG is sampled at x =
			// 150.
			if (tile.getType().kind() == 1) {
				int pixel = jpeg.getPixel((int) (jpeg.getWidth() * (tile.getLeft() + tile.getWidth() / 2)),
						(int) (jpeg.getHeight() * (tile.getTop() + tile.getHeight() / 2)));
				boolean photo = false;
				// i takes 0, 2, 4 and 6, the four file names; a pixel counts as a photo when its
				// summed RGB distance from any name's hashCode colour is under 30, which leaves
				// room for JPEG loss.
				for (int i = 0; i < 8; i += 2) {
					int colour = ("p" + i + ".jpg").hashCode();
					photo |= Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
							+ Math.abs(Color.blue(pixel) - Color.blue(colour)) < 30;
				}
				assertTrue(Integer.toHexString(pixel), photo);
			}
		}
		// The unpaid caption: grey text on the white margin along the bottom.
		int grey = 0;
		for (int x = 0; x < jpeg.getWidth() / 2; x++) {
			// The band's height of 0.02 × ratio of the height equals 0.02 of the width, so with
			// ratio 1.5 and height 1000 rows 970 to 999 are scanned. A pixel counts when its red
			// is below 0xe0 and its channels differ by under 20 in total, and more than 50 such
			// pixels mean text.
			for (int y = (int) (jpeg.getHeight() * (1 - 0.02 * layout.getRatio())); y < jpeg.getHeight(); y++) {
				int pixel = jpeg.getPixel(x, y);
				grey += Color.red(pixel) < 0xe0 && Math.abs(Color.red(pixel) - Color.green(pixel)) + Math.abs(Color.green(pixel) - Color.blue(pixel)) < 20 ? 1 : 0;
			}
		}
		assertTrue(String.valueOf(grey), grey > 50);

		shadowOf(activity).clickMenuItem(R.id.menu_share);
		shadowOf(Looper.getMainLooper()).idle();
		// Share starts a chooser, and the ACTION_SEND it offers travels in its EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", shared.getScheme());
		// The shared file lies in the same folder as the saved collage and decodes as an image.
		assertEquals(saved[0].getParent(), new File(shared.getPath()).getParent());
		assertNotNull(BitmapFactory.decodeFile(shared.getPath()));
		// The intro dialog comes once only.
		assertNull(start(new ArrayList<>(positions.keySet())).getFragmentManager().findFragmentByTag("Geo Photo Collage Dialog"));
	}

	@Test
	public void templateSetsOfferOnlyLayoutsWithNoMorePhotoTilesThanPhotos() throws Exception {
		// Two photos without positions; each NaN latitude makes its pair's 0 unused.
		CollageActivity activity = start(photos(Double.NaN, 0, Double.NaN, 0));
		ViewGroup previews = (ViewGroup) activity.findViewById(R.id.collageTemplateView);
		// With two photos, only the layouts with at most two type-1 tiles get a preview; buildAll
		// gets null where other tests pass locations.
		assertEquals(withAtMostPhotos(PatternBuilder.buildAll(0.02, null), 2), previews.getChildCount());

		activity.findViewById(R.id.collagePopup).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Sets 3 and 4 are disabled for this selection, and set 2 is chosen next.
		assertFalse(popup.getMenu().findItem(R.id.set3).isEnabled());
		assertFalse(popup.getMenu().findItem(R.id.set4).isEnabled());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.set2));
		shadowOf(Looper.getMainLooper()).idle();

		// After switching sets, the previews count again, this time over TilingFactory's layouts.
		assertEquals(withAtMostPhotos(TilingFactory.createAllTiles(0.02), 2), previews.getChildCount());
		controller.pause().resume(); // no map tile now: none is re-attached
		for (int i = 0; i < previews.getChildCount(); i++) {
			// A colour filter marks a locked template, so only the unfiltered previews are
			// clicked.
			if (((ImageView) previews.getChildAt(i)).getColorFilter() == null) {
				previews.getChildAt(i).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				List<GalleryView> tiles = photoTiles(activity);
				assertTrue(tiles.size() <= 2);
				// When two tiles show, they show different photos, so no photo appears twice.
				assertTrue(tiles.size() < 2 || tiles.get(0).getCurrentIndex() != tiles.get(1).getCurrentIndex());
			}
		}
	}

	/**
	 * Counts the layouts whose type-1 tiles number at most photos; with layouts of 1, 2 and 3 such
	 * tiles and photos = 2, the count is 2.
	 */
	private static int withAtMostPhotos(List<CollageLayout> layouts, int photos) {
		int count = 0;
		for (CollageLayout layout : layouts) {
			count += layout.countType(1) <= photos ? 1 : 0;
		}
		return count;
	}

	@Test
	public void theMapTileMarksEachShownPhotoThatHasAPosition() throws Exception {
		// Three located photos and one without a position; the unlocated one may fill a tile but
		// adds no marker.
		CollageActivity activity = start(photos(48.1, 16.3, 48.2, 16.4, 48.3, 16.5, Double.NaN, 0));
		frames(activity);
		assertEquals(shownPositions(activity), markers(activity));

		// Other templates on the same map (the first preview, a shuffled one), then another photo
		// swiped into a tile: the markers follow, none twice.
		((ViewGroup) activity.findViewById(R.id.collageTemplateView)).getChildAt(0).performClick();
		frames(activity);
		assertEquals(shownPositions(activity), markers(activity));
		activity.findViewById(R.id.shuffle).performClick();
		frames(activity);
		assertEquals(shownPositions(activity), markers(activity));
		activity.findViewById(R.id.collagePopup).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_map_satellite));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.getMap().getMapType());
		GalleryView tile = photoTiles(activity).get(0);
		// Moves the first tile to the next of the four photos, wrapping from index 3 to 0.
		tile.goToIndex((tile.getCurrentIndex() + 1) % 4);
		frames(activity);
		assertEquals(shownPositions(activity), markers(activity));
	}

	@Test
	public void aFolderFromThePopupGivesItsPhotosAndTheSetsWithItsName() throws Exception {
		// Three photos in DCIM/Trip, the third without a position; the folder is then scanned so
		// it can be passed instead of URIs.
		photos(48.1, 16.3, 48.2, 16.4, Double.NaN, 0);
		EagleEyeService service = AppHost.startService();
		service.requestScan(ScannerService.ALL);
		AppHost.awaitScan(service, 30000);
		FolderInfo trip = null;
		for (FolderInfo folder : ((ObjectStore) service.getFolderStore()).listFolderPaths(false)) {
			// Keeps the last folder named Trip, or null if the scan listed none.
			trip = "Trip".equals(folder.getName()) ? folder : trip;
		}
		CollageActivity activity = open(new Intent().putExtra("objectFolder", (Parcelable) trip));
		ViewGroup previews = (ViewGroup) activity.findViewById(R.id.collageTemplateView);
		// Three photos in the folder, so layouts with up to three type-1 tiles are offered, and
		// none is locked.
		assertEquals(withAtMostPhotos(PatternBuilder.buildAll(0.02, null), 3), previews.getChildCount());
		for (int i = 0; i < previews.getChildCount(); i++) {
			assertNull("every template is unlocked", ((ImageView) previews.getChildAt(i)).getColorFilter());
		}

		// Sets 3 and 4 are enabled here, and each must put a TextView reading the folder's name on
		// the page.
		for (int set : new int[] {R.id.set3, R.id.set4}) {
			activity.findViewById(R.id.collagePopup).performClick();
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			assertTrue(popup.getMenu().findItem(set).isEnabled());
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(set));
			shadowOf(Looper.getMainLooper()).idle();
			ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.collage)).getChildAt(0);
			boolean named = false;
			for (int i = 0; i < page.getChildCount(); i++) {
				named |= page.getChildAt(i) instanceof TextView && "Trip".equals(((TextView) page.getChildAt(i)).getText().toString());
			}
			assertTrue(named);
		}
	}
}
