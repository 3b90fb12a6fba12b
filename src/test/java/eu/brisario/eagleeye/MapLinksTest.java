/*
 * Writes one photo at position 48.5, 11.25, scans it and opens the gallery on its folder. It then
 * checks that three menu items each start a VIEW intent aimed at the maps package. The intents
 * carry a geo, a navigation and a street-view URI, each built from that position.
 */
package eu.brisario.eagleeye;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import biz.pelterix.android.commons.preview.ObjectStore;
import biz.pelterix.android.commons.service.ScannerService;
import biz.pelterix.data.folder.FolderInfo;
import eu.brisario.TestPhotos;

import java.io.File;
import java.util.List;

/** The gallery's links out to Google Maps for the photo shown. */
@RunWith(RobolectricTestRunner.class)
public class MapLinksTest {

	@Test
	public void viewNavigateAndStreetViewSendTheirIntents() throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Trip");
		TestPhotos.write(new File(dir, "a.jpg"), "2023:06:10 10:00:00", 48.5, 11.25);
		EagleEyeService service = AppHost.startService();
		service.requestScan(ScannerService.ALL);
		List<FolderInfo> folders = ((ObjectStore) service.getFolderStore()).listFolderPaths(false);
		// Polls for up to 30 s until the store lists a folder, since folders.get(0) below would
		// fail on an empty list.
		for (long end = System.currentTimeMillis() + 30000; folders.isEmpty() && System.currentTimeMillis() < end; ) {
			AppHost.awaitScan(service, 30000);
			folders = ((ObjectStore) service.getFolderStore()).listFolderPaths(false);
		}
		Intent intent = new Intent(service, MediaGalleryActivity.class);
		intent.putExtra("objectFolder", (Parcelable) folders.get(0));
		intent.putExtra("sortMode", 1);
		MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Each expected URI pairs by index with the menu id in items.
		String[] expected = {"geo:48.5,11.25?q=48.5,11.25", "google.navigation:q=48.5,11.25", "google.streetview:cbll=48.5,11.25"};
		int[] items = {R.id.menu_view_in_google_maps, R.id.menu_start_navigation, R.id.menu_view_in_street_view};
		for (int i = 0; i < 3; i++) {
			shadowOf(gallery).clickMenuItem(items[i]);
			// getNextStartedActivity removes the intent it returns, so each pass reads only the
			// intent its own click sent.
			Intent sent = shadowOf(gallery).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, sent.getAction());
			assertEquals("com.google.android.apps.maps", sent.getPackage());
			assertEquals(expected[i], sent.getDataString());
		}
	}
}
