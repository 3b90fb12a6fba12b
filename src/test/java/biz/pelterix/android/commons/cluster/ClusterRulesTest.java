package biz.pelterix.android.commons.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import biz.pelterix.android.commons.R;
import biz.pelterix.android.commons.cache.CursorHolder;
import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.android.commons.preview.ObjectStore;
import biz.pelterix.android.commons.sorting.LocationCursor;
import biz.pelterix.scan.ObjectId;
import eu.brisario.commons.geo.GeoPoint;
import eu.brisario.geom.Pair;

import java.util.Date;

/** Rules of the map: cluster boxes, the visible longitude range, the track, a render after a closed cursor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClusterRulesTest {

	private GoogleMap map;
	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private ObjectStore store = new ObjectStore(activity, 10, false, true);

	private void openMap() {
		MapFragment fragment = new MapFragment();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		fragment.getMapAsync(m -> map = m);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Photos taken an hour apart; their rows as the map loads them. */
	private CursorHolder photos(double... latitudes) {
		for (int i = 0; i < latitudes.length; i++)
			store.storePhotoRecord(new ObjectId(1), "file:///sdcard/DCIM/" + i + ".jpg", i + ".jpg",
					new Date(1_600_000_000_000L + i * 3_600_000L), true, new GeoPoint(latitudes[i], 11.0));
		return new CursorHolder(new LocationCursor((RecordCursor) store.queryMatchingWithOptions(store.allObjectsFolder(true), true)));
	}

	@Test
	public void mergedClusterBoxHoldsEveryPoint() {
		Cluster cluster = new Cluster(0, 0, 0);
		cluster.add(1, 40, 40);
		cluster.merge(new Cluster(2, 60, -90));
		assertEquals(new Rect(0, -90, 60, 40), cluster.bounds);
	}

	@Test
	public void visibleLongitudeRange() {
		MatrixCursor rows = new MatrixCursor(new String[]{"longitude"});
		for (double lon : new double[]{-170, -10, 10, 170})
			rows.addRow(new Object[]{lon});
		LocationCursor cursor = new LocationCursor(new RecordCursor(rows));
		assertEquals("1-2", range(cursor.findRange(-20, 20)));
		// across the antimeridian the range wraps: rows 3, then 0
		assertEquals("3-0", range(cursor.findRange(160, -160)));
		assertEquals("3-3", range(cursor.findRange(160, -175)));
		assertNull(cursor.findRange(20, 160));
		assertNull(cursor.findRange(175, -175));
	}

	private static String range(Pair pair) {
		return pair.first + "-" + pair.second;
	}

	@Test
	public void trackRunsInDateOrderAndSurvivesAClosedCursor() {
		openMap();
		// taken at 48.00, 48.02, 48.01, 48.01: in date order 2.22 + 1.11 km, the repeat adds nothing
		CursorHolder objects = photos(48.0, 48.02, 48.01, 48.01);
		PolylineOverlay track = new PolylineOverlay(objects, store);
		track.setClustering(true);
		track.refresh(GoogleMap.MAP_TYPE_NORMAL, true, false);
		track.attach(map);
		assertEquals(3336, track.getDistance(), 1);
		assertEquals(3, map.getPolylinesForTest().get(0).getPoints().size());
		objects.close();
		track.refresh(GoogleMap.MAP_TYPE_NORMAL, true, false);
		track.attach(map);
		assertEquals(3336, track.getDistance(), 1);
		assertEquals(1, map.getPolylinesForTest().size());
	}

	@Test
	public void rendererDrawsAgainAfterAClosedCursor() throws Exception {
		openMap();
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(48.0, 11.0)));
		Resources res = activity.getResources();
		Bitmap balloon = BitmapFactory.decodeResource(res, R.drawable.balloon);
		ClusterRenderer renderer = new ClusterRenderer(activity, new NinePatchDrawable(res,
				new NinePatch(balloon, balloon.getNinePatchChunk(), null)), balloon, 80);
		CursorHolder closed = photos(48.0);
		closed.close();
		renderer.renderAsync(map, store, closed, ClusterRenderer.ADD_CODE);
		renderer.renderAsync(map, store, photos(), ClusterRenderer.ADD_CODE);
		for (long end = System.currentTimeMillis() + 5000; map.getMarkersForTest().isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, map.getMarkersForTest().size());
	}
}
