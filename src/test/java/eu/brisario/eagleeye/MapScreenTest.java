/*
 * Tests the photo map with three photos along one meridian, scanned into the folder Trip. The
 * folder is opened through FolderNavigator's click, its popup and the grid's menu, and each path
 * must start PhotoMapActivity. The map's markers are read only after renders settle. They are used
 * to check clustering by zoom and that a marker tap opens the grid with the cluster's photos. The
 * map is also checked for the track-length subtitle in km and miles, the map type and the user's
 * location. The fields carry the map, activity, chooser and folder between helpers. Once trip is
 * set, later openFolder calls in the same test skip writing and scanning.
 */
package eu.brisario.eagleeye;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import biz.pelterix.android.commons.objects.ParcelableObjectFolder;
import biz.pelterix.android.commons.preview.ObjectStore;
import biz.pelterix.android.commons.service.ScannerService;
import biz.pelterix.data.folder.FolderInfo;
import eu.brisario.TestPhotos;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

/** A scanned folder of photos at three places, opened on the map as the chooser does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {

	/** a to b 1.43 km, b to c 2.15 km north, one meridian: a 3.58 km track. */
	private static final double[][] PLACES = {{48.0, 11.575}, {48.0129, 11.57501}, {48.0322, 11.57502}};
	/**
	 * Set by the getMapAsync callback in start and read by every helper that queries markers or
	 * the camera.
	 */
	private GoogleMap map;
	private PhotoMapActivity activity;
	private Activity chooser;
	private FolderInfo trip;

	/** Scans the photos once; clicks their folder with the given default view. */
	private Intent openFolder(String defaultView) throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Trip");
		// Hours 10, 11 and 12 give p0 to p2 the same time order as PLACES.
		for (int i = 0; trip == null && i < 3; i++)
			TestPhotos.write(new File(dir, "p" + i + ".jpg"), "2023:06:10 1" + i + ":00:00", PLACES[i][0], PLACES[i][1]);
		// On later calls service is null, but the loop below never runs because trip is already
		// set.
		EagleEyeService service = trip == null ? AppHost.startService() : null;
		if (trip == null)
			service.requestScan(ScannerService.ALL);
		// Waits for a folder named Trip with all three photos; a partial count keeps it waiting,
		// for at most 30 s.
		for (long end = System.currentTimeMillis() + 30000; trip == null && System.currentTimeMillis() < end; ) {
			AppHost.awaitScan(service, 30000);
			for (FolderInfo f : ((ObjectStore) service.getFolderStore()).listFolderPaths(false))
				if (f.getName().equals("Trip") && f.getItemCount() == 3)
					trip = f;
		}
		// The tests rely on this setting to choose the screen: "1" and "0" lead to the map, and
		// "2" gives the intent used to build the grid.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_key_default_view_type", defaultView).commit();
		chooser = Robolectric.buildActivity(Activity.class).setup().get();
		FolderNavigator.instance.onFolderClick(chooser, trip);
		// The chooser is a plain Activity; the intent it was asked to start is returned for the
		// caller to launch.
		return shadowOf(chooser).getNextStartedActivity();
	}

	private static void assertMap(Intent intent) {
		assertEquals(PhotoMapActivity.class.getName(), intent.getComponent().getClassName());
	}

	/** Opens the map; waits for the first load (camera fit, render). */
	private ActivityController<PhotoMapActivity> start(Intent intent) throws InterruptedException {
		ActivityController<PhotoMapActivity> controller = Robolectric.buildActivity(PhotoMapActivity.class, intent).setup();
		activity = controller.get();
		((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
		markers();
		return controller;
	}

	/** The markers once renders settle (none added or removed for 2.5 s). */
	private List<Marker> markers() throws InterruptedException {
		// An empty list never counts as settled, so the loop waits for a first render. It returns
		// the last list seen, even when the 20 s limit passes.
		List<Marker> last = null;
		long stable = System.currentTimeMillis();
		for (long end = stable + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Marker> now = map.getMarkersForTest();
			if (!now.equals(last)) {
				last = now;
				stable = System.currentTimeMillis();
			} else if (!now.isEmpty() && System.currentTimeMillis() - stable > 2500)
				break;
		}
		return last;
	}

	private int clustersAt(float zoom) throws InterruptedException {
		// Centres between the first and last place, with no bearing or tilt, so only the zoom
		// changes the clustering.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(48.0161, 11.575), zoom, 0, 0)));
		return markers().size();
	}

	private String subtitle() throws InterruptedException {
		// The fixed sleep lets delayed work post to the main looper before it is idled and the
		// subtitle read.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		return String.valueOf(activity.getActionBar().getSubtitle());
	}

	@Test
	public void folderOpensWithClustersByZoomAndATapOpensTheGrid() throws Exception {
		Intent intent = openFolder("1");
		assertMap(intent);
		// the folder popup's map item and the grid's map item open the map too
		FolderNavigator.instance.onFolderLongClick(chooser, null, trip, new View(chooser));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_map));
		assertMap(shadowOf(chooser).getNextStartedActivity());
		PhotoGridActivity grid = Robolectric.buildActivity(PhotoGridActivity.class, openFolder("2")).setup().get();
		shadowOf(grid).clickMenuItem(R.id.menu_map);
		assertMap(shadowOf(grid).getNextStartedActivity());
		start(intent);
		// At zoom 12, a and b (1.43 km apart) share a cluster and c stands alone; at 13 all three
		// separate.
		assertEquals(2, clustersAt(12));
		assertEquals(3, clustersAt(13));
		// Returns to zoom 12, so the marker loop below sees two clusters.
		clustersAt(12);
		TreeSet<Integer> counts = new TreeSet<>();
		for (Marker marker : map.getMarkersForTest()) {
			map.clickMarkerForTest(marker);
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(PhotoGridActivity.class.getName(), opened.getComponent().getClassName());
			int count = ((ParcelableObjectFolder) opened.getSerializableExtra("objectFolder")).getItemCount();
			counts.add(count);
			if (count == 1) {
				// the lone cluster shows p2's thumbnail
				Bitmap icon = marker.getOptionsForStandIn().getIcon().getBitmapForStandIn();
				// Samples the icon at its horizontal centre, a third of the way down. Its low
				// three bytes must each be within 12 of the same bytes of "p2.jpg".hashCode().
				int pixel = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 3), photo = "p2.jpg".hashCode();
				for (int shift = 0; shift < 24; shift += 8)
					assertEquals(photo >> shift & 0xff, pixel >> shift & 0xff, 12);
			}
		}
		// The sorted counts show one lone photo and one pair.
		assertEquals("[1, 2]", counts.toString());
	}

	@Test
	public void trackLengthInUnitsMapTypeAndMyLocation() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.01);
		here.setLongitude(11.58);
		here.setAccuracy(5);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// another default view: a folder whose photos all have positions opens on the map
		ActivityController<PhotoMapActivity> controller = start(openFolder("0"));
		assertEquals(here, map.getMyLocationForTest());
		// 3.58 km rounds to 3.6 km; the same length is about 2.225 miles.
		assertEquals("3 objects, 3.6 km", subtitle());
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_key_miles", true).commit();
		assertEquals("3 objects, 2.225 miles", subtitle());
		shadowOf(activity).clickMenuItem(R.id.menu_map_satellite);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		// After the activity is destroyed, the reopened map must still show Trip in satellite
		// view, so both outlive the activity.
		controller.pause().stop().destroy();
		// reopened without a folder: the last one, in the kept map type
		start(new Intent(RuntimeEnvironment.getApplication(), PhotoMapActivity.class));
		assertEquals("Trip", activity.getActionBar().getTitle());
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
	}
}
