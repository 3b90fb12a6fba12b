package eu.brisario.eagleeye;

import android.os.Bundle;

import eu.brisario.helper.ActivityHelper;
import photos.lib.android.ui.dirs.MediaDirsBaseActivity;

public class MediaDirsActivity extends MediaDirsBaseActivity {

	public MediaDirsActivity() {
		super(EagleEyeService.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so it takes effect before the base activity sets itself up.
		ActivityHelper.initialize(this);
		super.onCreate(savedInstanceState);
	}
}
