package eu.brisario.eagleeye;

import android.os.Bundle;
import android.view.MenuItem;

import biz.pelterix.android.commons.service.ServiceBoundActivity;
import eu.brisario.theme.ThemeHelper;

/**
 * Hosts SettingsFragment, which reaches the scan service through this activity.
 */
public class SettingsActivity extends ServiceBoundActivity<EagleEyeService> {

	public SettingsActivity() {
		super(EagleEyeService.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Theme applied before super.onCreate so the views are created with the stored theme.
		ThemeHelper.applyStoredTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_layout);
		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onServiceReady() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
