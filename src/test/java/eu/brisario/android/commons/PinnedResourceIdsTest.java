/*
 * Compares every id that AppResources and ThemeResources hold as a number with the field of the
 * same name in the generated R class. Each resource has its own assertion, so a rebuild that
 * shifts one id fails on that name. Without this check, code that reads the pinned number could go
 * on to load a different layout, string or style. Adding a pinned constant calls for a matching
 * line here.
 */
package eu.brisario.android.commons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import eu.brisario.eagleeye.R;
import eu.brisario.theme.ThemeResources;

/** The numeric ids that the code reads must equal the ids of the built resources. */
public class PinnedResourceIdsTest {

	@Test
	public void appResourcesAndThemeIdsEqualTheBuiltIds() {
		// AppResources groups its numbers by resource type: layouts, view ids, a drawable and
		// strings, each checked against its R counterpart.
		assertEquals(R.layout.activity_image_metadata, AppResources.LayoutResources.activity_image_metadata);
		assertEquals(R.layout.image_metadata_directory, AppResources.LayoutResources.image_metadata_directory);
		assertEquals(R.layout.image_metadata, AppResources.LayoutResources.image_metadata);
		assertEquals(R.id.metadata_view, AppResources.IdResources.metadata_view);
		assertEquals(R.id.metadata_directory, AppResources.IdResources.metadata_directory);
		assertEquals(R.id.tagName, AppResources.IdResources.tagName);
		assertEquals(R.id.tagValue, AppResources.IdResources.tagValue);
		assertEquals(R.drawable.notification_google_drive_auth, AppResources.DrawableResources.notification_google_drive_auth);
		assertEquals(R.string.message_touch_here_to_access_google_drive, AppResources.StringResources.message_touch_here_to_access_google_drive);
		assertEquals(R.string.message_geo_photo_collage, AppResources.StringResources.message_geo_photo_collage);
		assertEquals(R.string.title_geo_photo_collage, AppResources.StringResources.title_geo_photo_collage);

		// The styles are checked the same way against ThemeResources.Styles, one line per theme.
		assertEquals(R.style.Theme_Material_Blue, ThemeResources.Styles.Theme_Material_Blue);
		assertEquals(R.style.Theme_Material_Pink, ThemeResources.Styles.Theme_Material_Pink);
		assertEquals(R.style.Theme_Material_Red, ThemeResources.Styles.Theme_Material_Red);
		assertEquals(R.style.Theme_Material_Silver, ThemeResources.Styles.Theme_Material_Silver);
		assertEquals(R.style.Theme_Blue, ThemeResources.Styles.Theme_Blue);
		assertEquals(R.style.Theme_Hotpink, ThemeResources.Styles.Theme_Hotpink);
		assertEquals(R.style.Theme_Red, ThemeResources.Styles.Theme_Red);
		assertEquals(R.style.Theme_Silver, ThemeResources.Styles.Theme_Silver);
	}
}
