/*
 * Checks the collage layout builders and the renderer without any screen. Every layout from each
 * builder must have tiles of positive area inside the unit page, with no two overlapping. The
 * renderer must fit a layout's ratio into a given box and paint a kind-0 tile differently from a
 * spacer. Tile coordinates are fractions of the page, from 0 to 1.
 */
package eu.brisario.android.commons.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageTemplatesTest {

	/**
	 * Tolerance for floating-point edges, so tiles that only touch, or that end at 1 after
	 * rounding, still pass.
	 */
	private static final double EPS = 1e-9;

	private static List<Location> locations() {
		List<Location> list = new ArrayList<>();
		// A single position, given to the builders that take locations.
		Location location = new Location("test");
		location.setLatitude(48.2);
		location.setLongitude(16.37);
		list.add(location);
		return list;
	}

	/** Every tile of every layout lies within the page and no two tiles overlap. */
	private static void assertTiled(String set, List<CollageLayout> layouts) {
		assertFalse(set, layouts.isEmpty());
		for (int l = 0; l < layouts.size(); l++) {
			List<CollageTile> tiles = layouts.get(l).getTiles();
			assertFalse(set + " layout " + l + " has no tiles", tiles.isEmpty());
			for (int i = 0; i < tiles.size(); i++) {
				CollageTile a = tiles.get(i);
				String where = set + " layout " + l + " tile " + i;
				assertTrue(where + " has no area", a.getWidth() > 0 && a.getHeight() > 0);
				assertTrue(where + " leaves the page", a.getLeft() >= -EPS && a.getTop() >= -EPS
						&& a.getLeft() + a.getWidth() <= 1 + EPS && a.getTop() + a.getHeight() <= 1 + EPS);
				for (int j = i + 1; j < tiles.size(); j++) {
					CollageTile b = tiles.get(j);
					// The overlap on each axis is the smaller right edge minus the larger left
					// edge; a at 0..0.5 and b at 0.5..1 give 0 on x, so two touching tiles pass,
					// and only positive overlap on both axes fails.
					double overlapX = Math.min(a.getLeft() + a.getWidth(), b.getLeft() + b.getWidth()) - Math.max(a.getLeft(), b.getLeft());
					double overlapY = Math.min(a.getTop() + a.getHeight(), b.getTop() + b.getHeight()) - Math.max(a.getTop(), b.getTop());
					assertFalse(where + " overlaps tile " + j, overlapX > EPS && overlapY > EPS);
				}
			}
		}
	}

	@Test
	public void everyTemplateOfEverySetLiesWithinThePageWithoutOverlaps() {
		Context context = RuntimeEnvironment.getApplication();
		assertTiled("TemplateFactory", TemplateFactory.createTemplates(context, 0.02, "Title"));
		assertTiled("TilingFactory", TilingFactory.createAllTiles(0.02));
		assertTiled("PatternBuilder", PatternBuilder.buildAll(0.02, locations()));
		assertTiled("PageLayouts", PageLayouts.createLayouts(context, 0.02, "Title", locations()));
	}

	@Test
	public void rendererFitsTheRatioIntoTheBoxAndDrawsThePhotoTiles() {
		// A layout whose width is twice its height: a kind-0 tile fills the left half and a spacer
		// fills the right.
		CollageLayout layout = new CollageLayout(2);
		layout.addTile(new CollageTile(new Countable() {
			@Override
			public int kind() {
				return 0;
			}
		}, 0, 0, 0.5, 1));
		layout.addTile(new CollageTile(new SpacerElement(), 0.5, 0, 0.5, 1));

		// In an 800x300 box with ratio 2, the height limits the size: 300 × 2 = 600 wide, so the
		// bitmap is 600x300.
		Bitmap bitmap = CollageRenderer.render(layout, 800, 300);

		assertEquals(600, bitmap.getWidth());
		assertEquals(300, bitmap.getHeight());
		// (150,150) is the centre of the left half and (450,150) the centre of the right.
		int photo = bitmap.getPixel(150, 150);
		int spacer = bitmap.getPixel(450, 150);
		// The kind-0 tile is painted greener than red, while the spacer has equal red and green.
		assertTrue(Color.green(photo) > Color.red(photo));
		assertEquals(Color.red(spacer), Color.green(spacer));
	}
}
