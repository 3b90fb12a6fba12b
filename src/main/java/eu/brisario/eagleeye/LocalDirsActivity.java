/*
 * Opens the shared local media directory screen for EagleEyeService, applying the stored theme
 * before the base class runs onCreate.
 */
package eu.brisario.eagleeye;

import android.os.Bundle;

import biz.pelterix.android.commons.storage.MediaDirectoriesActivity;
import eu.brisario.theme.ThemeHelper;

public class LocalDirsActivity extends MediaDirectoriesActivity<EagleEyeService> {
	
	public LocalDirsActivity() {
		super(EagleEyeService.class);
	}
	
	@Override
	public void onCreate(final Bundle bundle) {
		ThemeHelper.applyStoredTheme(this);
		super.onCreate(bundle);
	}

}
