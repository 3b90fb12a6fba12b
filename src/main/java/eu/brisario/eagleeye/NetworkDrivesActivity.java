/*
 * Opens the shared network drive screen for EagleEyeService, applying the stored theme before the
 * base class builds its content.
 */
package eu.brisario.eagleeye;

import android.os.Bundle;

import eu.brisario.theme.ThemeHelper;

public class NetworkDrivesActivity extends biz.pelterix.android.commons.storage.NetworkDrivesActivity<EagleEyeService> {
	
	public NetworkDrivesActivity() {
		super(EagleEyeService.class);
	}
	
	@Override
	public void onCreate(final Bundle bundle) {
		ThemeHelper.applyStoredTheme(this);
		super.onCreate(bundle);
	}
	
}
