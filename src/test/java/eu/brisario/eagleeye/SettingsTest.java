/*
 * Opens SettingsActivity after starting the service and drives its PreferenceFragment directly.
 * The reminder time and checkbox must reschedule or cancel the look-back alarm. The colour scheme
 * must change the theme of a newly built activity. Storage entries must start their screens, and
 * chosen values must read back through AppPreferences.
 */
package eu.brisario.eagleeye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.preference.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import eu.brisario.eagleeye.cloud.DropboxActivity;
import eu.brisario.eagleeye.cloud.GoogleDriveActivity;
import eu.brisario.theme.ThemeHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	SettingsActivity activity;
	PreferenceFragment fragment;

	@Before
	public void open() {
		AppHost.startService();
		activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
		fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
	}

	void click(String key) {
		Preference preference = fragment.findPreference(key);
		// Calls the click listener directly, so a missing key or listener throws
		// NullPointerException.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void reminderChangesReschedule() {
		click("pref_key_notification_time_look_back");
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 7 and 5 must show as the summary "7:05" and give an alarm at 07:05 local time.
		picker.updateTime(7, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("7:05", fragment.findPreference("pref_key_notification_time_look_back").getSummary().toString());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, at.get(Calendar.MINUTE));
		((CheckBoxPreference) fragment.findPreference("pref_key_daily_reminder_look_back")).setChecked(false);
		// peekNextScheduledAlarm does not remove the alarm, so each check sees the current
		// schedule. Unchecking must cancel the alarm, and checking again must set a new one.
		assertNull(alarms.peekNextScheduledAlarm());
		((CheckBoxPreference) fragment.findPreference("pref_key_daily_reminder_look_back")).setChecked(true);
		assertNotNull(alarms.peekNextScheduledAlarm());
	}

	static int primaryColour() {
		android.util.TypedValue value = new android.util.TypedValue();
		// A new activity is built each time, so it picks up the theme saved at that moment.
		Robolectric.buildActivity(PhotoFolderChoiceActivity.class).setup().get().getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true);
		return value.data;
	}

	@Test
	public void colourThemeApplies() {
		int dark = primaryColour();
		ListPreference scheme = (ListPreference) fragment.findPreference("pref_key_color_scheme");
		// Like the real UI, the value is stored only if the change listener accepts it. Value "4"
		// must be saved as theme 2, with the pink title as its summary.
		if (scheme.getOnPreferenceChangeListener().onPreferenceChange(scheme, "4"))
			scheme.setValue("4");
		assertEquals(2, ThemeHelper.getSavedTheme(app));
		assertEquals(activity.getString(R.string.title_pink), scheme.getSummary().toString());
		assertNotEquals(dark, primaryColour());
	}

	@Test
	public void storageEntriesOpenTheirScreens() {
		String[] keys = {"media_directories", "network_media_directories", "ftp_servers", "enable_write_access", "dropbox", "google_drive"};
		Class<?>[] screens = {LocalDirsActivity.class, NetworkDrivesActivity.class, FTPServersActivity.class, UriPermissionsActivity.class, DropboxActivity.class, GoogleDriveActivity.class};
		for (int i = 0; i < keys.length; i++) {
			click("pref_" + keys[i]);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** The keys and types of preferences.xml are those AppPreferences reads. */
	@Test
	public void settingsReachTheirReaders() {
		// 2 is what AppPreferences reads before the setting is changed.
		assertEquals(2, AppPreferences.getDefaultViewType(prefs));
		((ListPreference) fragment.findPreference("pref_key_default_view_type")).setValue("3");
		assertEquals(3, AppPreferences.getDefaultViewType(prefs));
		((CheckBoxPreference) fragment.findPreference("pref_key_miles")).setChecked(true);
		assertTrue(AppPreferences.isMilesUnit(prefs));
	}
}
