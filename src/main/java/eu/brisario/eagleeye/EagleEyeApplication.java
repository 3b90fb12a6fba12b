/*
 * Schedules the look-back reminder each time the application process is created.
 */
package eu.brisario.eagleeye;

import android.support.multidex.MultiDexApplication;

public class EagleEyeApplication extends MultiDexApplication {
	
	@Override
	public void onCreate() {
		super.onCreate();
		SettingsFragment.scheduleLookBackReminder(this);
	}
}
