/*
 * Hosts the shared media directories screen, bound to EagleEyeService, and applies the stored
 * theme before the base onCreate builds its views.
 */
package eu.brisario.eagleeye;

import android.os.Bundle;

import biz.pelterix.android.commons.storage.MediaDirectoriesActivity;
import eu.brisario.theme.ThemeHelper;

public class MediaDirsActivity extends MediaDirectoriesActivity<EagleEyeService> {

	public MediaDirsActivity() {
		super(EagleEyeService.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyStoredTheme(this);
		super.onCreate(savedInstanceState);
	}
}
