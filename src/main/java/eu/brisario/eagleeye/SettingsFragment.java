/*
 * A preference screen loaded from R.xml.preferences. It wires its entries to activities for local,
 * network and FTP folders, write access and cloud accounts. The OneDrive checkbox adds or removes
 * the store and asks the scan service to rescan. A color scheme change applies a theme and
 * recreates the activity. The look-back reminder time is picked in a dialog, saved, shown as the
 * summary and scheduled as a daily alarm. Between onResume and onPause, preference changes refresh
 * the color summary or reschedule the reminder.
 */
package eu.brisario.eagleeye;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TimePicker;
import android.widget.Toast;

import biz.pelterix.android.commons.service.ScannerService;
import biz.pelterix.android.commons.service.ServiceBoundActivity;
import biz.pelterix.android.commons.storage.OneDriveStore;
import biz.pelterix.api.FolderSelector;

import eu.brisario.android.commons.storage.OneDriveAuth;
import eu.brisario.eagleeye.cloud.DropboxActivity;
import eu.brisario.eagleeye.cloud.GoogleDriveActivity;
import eu.brisario.theme.ThemeHelper;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.json.JSONException;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	public static Fragment newInstance(String dir) {
		Fragment result = new SettingsFragment();
		Bundle args = new Bundle();
		args.putSerializable("dir", dir);
		result.setArguments(args);
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        addPreferencesFromResource( R.xml.preferences );
        
        findPreference("pref_media_directories").setOnPreferenceClickListener(this);
        findPreference("pref_network_media_directories").setOnPreferenceClickListener(this);
		findPreference("pref_ftp_servers").setOnPreferenceClickListener(this);
        
        // The write-access entry is removed below Lollipop, and onPreferenceClick checks the
        // version again before opening UriPermissionsActivity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        	PreferenceCategory category = (PreferenceCategory) findPreference("pref_cat_media_files");
        	Preference enableWriteAccess = findPreference("pref_enable_write_access");
        	category.removePreference(enableWriteAccess);
        }
        else {
        	findPreference("pref_enable_write_access").setOnPreferenceClickListener(this);
        }

        findPreference("pref_dropbox").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), DropboxActivity.class);
				startActivity(intent);
				return true;
			}
		});

		findPreference("pref_google_drive").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), GoogleDriveActivity.class);
				startActivity(intent);
				return true;
			}
		});

		findPreference("pref_one_drive").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				final Activity activity = getActivity();
				// The checkbox has already toggled when this runs, so unchecked means the user
				// just turned OneDrive off.
				if (!((CheckBoxPreference) preference).isChecked()) {
					try {
						// On a JSONException the box is checked again, the error shown, and the click
						// is consumed without asking the scan service to select again.
						OneDriveStore.removeOneDrive(activity, "OneDrive", "");
					} catch (JSONException e1) {
						((CheckBoxPreference) preference).setChecked(true);
						Toast.makeText(activity, e1.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						return true;
					}
					// The scan request is skipped when the activity has no bound scan service; the
					// activity must implement ServiceBoundActivity.
					FolderSelector service = ((ServiceBoundActivity) activity).getScanService();
					if (service != null) {
						service.requestScan(ScannerService.ONEDRV);							
					}
				}
				else {
					// Turning on waits for authorization. Success adds the store and rescans,
					// while failure unchecks the box, removes the store and rescans. A
					// JSONException in either branch shows a toast and skips the rescan.
					OneDriveAuth.authorize(activity, new com.onedrive.sdk.concurrency.ICallback<com.onedrive.sdk.extensions.IOneDriveClient>() {
	
						@Override
						public void success(com.onedrive.sdk.extensions.IOneDriveClient result) {
							try {
								OneDriveStore.addOneDrive(activity, "OneDrive", "");
							} catch (JSONException e) {
								((CheckBoxPreference) preference).setChecked(false);
								Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
								return;
							}
							FolderSelector service = ((ServiceBoundActivity) activity).getScanService();
							if (service != null) {
								service.requestScan(ScannerService.ONEDRV);							
							}
						}
	
						@Override
						public void failure(com.onedrive.sdk.core.ClientException error) {
							((CheckBoxPreference) preference).setChecked(false);
							try {
								OneDriveStore.removeOneDrive(activity, "OneDrive", "");
							} catch (JSONException e) {
								Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
								return;
							}
							FolderSelector service = ((ServiceBoundActivity) activity).getScanService();
							if (service != null) {
								service.requestScan(ScannerService.ONEDRV);
							}
						}
						
					});
				}
				return true;
			}
		});
		
		// The summary is set once at startup from the stored value; later changes reach it through
		// onSharedPreferenceChanged.
		updateColorSchemeSummary("pref_key_color_scheme");
		final ListPreference preferenceColorSchemeList = (ListPreference) findPreference("pref_key_color_scheme");
		preferenceColorSchemeList.setOnPreferenceChangeListener(this);
        preferenceColorSchemeList.setEntries(getResources().getStringArray(R.array.color_schemes));
        preferenceColorSchemeList.setEntryValues(getResources().getStringArray(R.array.listvalues));

        Preference lookBackReminder = findPreference("pref_key_notification_time_look_back");
		lookBackReminder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final SharedPreferences pref = getPreferenceManager().getSharedPreferences();
				TimePickerDialog dlg = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						getPreferenceManager().getSharedPreferences()
							.edit()
							.putInt("lookBackReminderHourOfDay", hourOfDay)
							.putInt("lookBackReminderMinute", minute)
							.apply();
						Preference lookBackReminder = findPreference("pref_key_notification_time_look_back");
						DecimalFormat formatter = new DecimalFormat("00");
						// Only the minute is padded to two digits, so 9 and 5 display as 9:05.
						lookBackReminder.setSummary(Integer.toString(hourOfDay) + ":" + formatter.format(minute));
						scheduleLookBackReminder(getActivity());
					}
				}, getLookBackHour(pref), getLookBackMinute(pref), true);
				dlg.show();
				return true;
			}
		});
		SharedPreferences pref = getPreferenceManager().getSharedPreferences();
		DecimalFormat formatter = new DecimalFormat("00");
		lookBackReminder.setSummary(Integer.toString(getLookBackHour(pref)) + ":" + formatter.format(getLookBackMinute(pref)));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is active only while the fragment is resumed, and onPause removes it.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Toggling the look-back reminder reschedules or cancels the alarm. Every other key goes
		// to updateColorSchemeSummary, which ignores keys other than the color scheme.
		if (key.equals("pref_key_daily_reminder_look_back")) {
			scheduleLookBackReminder(getActivity());
		}
		else {
			updateColorSchemeSummary(key);
		}
	}
	
	private void updateColorSchemeSummary(String key) {
		if (key.equals("pref_key_color_scheme")) {
			ListPreference preference = (ListPreference) findPreference(key);
			// Integer.decode parses the stored list value; a non-numeric value throws
			// NumberFormatException, and values outside 1 to 6 leave the summary unchanged.
			switch(Integer.decode(preference.getValue()).intValue()) {
				case 1:
					preference.setSummary(R.string.title_blue);
					break;
				case 2:
					preference.setSummary(R.string.title_dark);
					break;
				case 3:
					preference.setSummary(R.string.title_light);
					break;
				case 4:
					preference.setSummary(R.string.title_pink);
					break;
				case 5:
					preference.setSummary(R.string.title_red);
					break;
				case 6:
					preference.setSummary(R.string.title_silver);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object result) {
		if (preference.getKey().equals("pref_key_color_scheme")) {
			// List values map to theme indexes in a different order: value 2 gives theme 0 and
			// value 4 gives theme 2, while 1 and 3 keep their own numbers. Any value, even
			// unknown, still shows the restart toast and recreates the activity.
			switch(Integer.decode((String) result).intValue()) {
			case 1:
				ThemeHelper.saveAndApplyTheme(getActivity(), 1);
				break;
			case 2:
				ThemeHelper.saveAndApplyTheme(getActivity(), 0);
				break;
			case 3:
				ThemeHelper.saveAndApplyTheme(getActivity(), 3);
				break;
			case 4:
				ThemeHelper.saveAndApplyTheme(getActivity(), 2);
				break;
			case 5:
				ThemeHelper.saveAndApplyTheme(getActivity(), 4);
				break;
			case 6:
				ThemeHelper.saveAndApplyTheme(getActivity(), 5);
				break;
			default:
				break;
			}
			Toast.makeText(getActivity(), getResources().getString(R.string.message_color_theme_restart_required), Toast.LENGTH_LONG).show();
			getActivity().recreate();
		}
		// Returning true lets the preference store the new value.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result = true;
		String key = preference.getKey();
		if (key.equals("pref_media_directories")) {
			Intent intent = new Intent(getActivity(), LocalDirsActivity.class);
			startActivity(intent);
		}
		else if (key.equals("pref_network_media_directories")) {
			Intent intent = new Intent(getActivity(), NetworkDrivesActivity.class);
			startActivity(intent);
		}
		else if (key.equals("pref_ftp_servers")) {
			Intent intent = new Intent(getActivity(), FTPServersActivity.class);
			startActivity(intent);
		}
		else if (key.equals("pref_enable_write_access") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(getActivity(), UriPermissionsActivity.class);
			startActivity(intent);
		}
		else {
			// False for any other key, so the click is not reported as consumed.
			result = false;
		}
		return result;
	}
	
	public static boolean isDailyReminderMonths(SharedPreferences prefs) {
		return prefs.getBoolean("pref_key_daily_reminder_months", true);
	}
	
	private static boolean isDailyReminderLookBack(SharedPreferences prefs) {
		return prefs.getBoolean("pref_key_daily_reminder_look_back", true);
	}
		
	private static int getLookBackHour(SharedPreferences prefs) {
		// The stored reminder time defaults to 12:00 when no time has been saved.
		return prefs.getInt("lookBackReminderHourOfDay", 12);
	}

	private static int getLookBackMinute(SharedPreferences prefs) {
		return prefs.getInt("lookBackReminderMinute", 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
			}
		}
	}
	
    public static void scheduleLookBackReminder(Context context) {
		Intent intent = new Intent(context, LookBackAlarmReceiver.class);
    	// Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on every call.
    	// setRepeating therefore replaces the previous alarm, and cancel removes it.
    	PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!isDailyReminderLookBack(prefs)) {
       		am.cancel(sender);
        }
        else {
        	Calendar calendar = Calendar.getInstance();
        	calendar.set(Calendar.HOUR_OF_DAY, getLookBackHour(prefs));
        	calendar.set(Calendar.MINUTE, getLookBackMinute(prefs));
        	calendar.set(Calendar.SECOND, 0);
        	Calendar now = Calendar.getInstance();
        	// A time already past today moves to tomorrow: at 14:30 a 12:00 setting first fires at
        	// 12:00 the next day, then every day.
        	if (calendar.before(now)) {
        		calendar.add(Calendar.DATE, 1);
        	}
	    	am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
        }
    }
}
