package eu.brisario.eagleeye;

import android.os.Bundle;

import biz.pelterix.android.commons.storage.MediaProvidersActivity;
import eu.brisario.theme.ThemeHelper;

public class UriPermissionsActivity extends MediaProvidersActivity<EagleEyeService> {

	public UriPermissionsActivity() {
		super(EagleEyeService.class);
	}

	@Override
	public void onCreate(final Bundle bundle) {
		// Theme applied before super.onCreate so the views are created with the stored theme.
		ThemeHelper.applyStoredTheme(this);
		super.onCreate(bundle);
	}

}
