/*
 * Checks that a theme saved from one activity is stored, read back and applied to a later
 * activity.
 */
package eu.brisario.theme;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {

	@Test
	public void storedThemeIsAppliedToTheNextScreen() {
		Activity first = Robolectric.buildActivity(Activity.class).create().get();
		ThemeHelper.saveAndApplyTheme(first, 4);

		// This activity is built but not yet created, so the stored theme is applied before it has
		// any views.
		Activity next = Robolectric.buildActivity(Activity.class).get();
		ThemeHelper.applyStoredTheme(next);

		assertEquals(4, ThemeHelper.getSavedTheme(next));
		assertEquals(ThemeResources.Styles.Theme_Material_Red, next.getThemeResId());
	}
}
