/*
 * Checks the daily look-back reminder under Robolectric. Photos go into DCIM subfolders with EXIF
 * dates shifted back from now. The service scans them. A simulated alarm then makes the service
 * post a notification whose text is the PrettyTime phrase for the chosen folder's date. A second
 * test checks that the repeating alarm is set both when the application starts and after a boot
 * broadcast. lookBack needs a finished scan, so each test awaits the scan before calling it.
 */
package eu.brisario.eagleeye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ocpsoft.prettytime.PrettyTime;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import eu.brisario.TestPhotos;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LookBackTest {
	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

	/**
	 * Writes one JPEG into DCIM/name, dated today at hour 12 minus the given years. A month of 0
	 * or more replaces the current month; -1 keeps it. For example, years 2 and month -1 give this
	 * day two years ago, with minutes and seconds taken from now. The returned Date is the same
	 * instant, so callers can format it exactly as the service would.
	 */
	Date photo(String name, int years, int month) throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.add(Calendar.YEAR, -years);
		if (month >= 0)
			c.set(Calendar.MONTH, month);
		TestPhotos.write(new File(dcim, name + "/a.jpg"), new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(c.getTime()));
		return c.getTime();
	}

	/** The alarm fires: the receiver starts the service, the host delivers it. */
	Notification lookBack(EagleEyeService service) throws Exception {
		// Clearing first makes the await below wait for a new notification, not one left by an
		// earlier call.
		notifications.cancelAll();
		new LookBackAlarmReceiver().onReceive(app, new Intent());
		// The receiver only queues a start intent; the test hands that intent to the running
		// service itself.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		StartTest.await(() -> shadowOf(notifications).getNotification(222222) != null);
		return shadowOf(notifications).getNotification(222222);
	}

	/** Same day and month in past years; with the months setting also the same day of other months this year; never today. */
	@Test
	public void lookBackNotificationShowsTheNewestSameDayFolder() throws Exception {
		Calendar now = Calendar.getInstance();
		// Same day of month, different month: January, or March when it is January now.
		Date otherMonth = photo("Month", 0, now.get(Calendar.MONTH) == 0 ? 2 : 0);
		Date years = photo("Years", 2, -1);
		// A folder dated today, which must never be the one shown.
		photo("Today", 0, -1);
		EagleEyeService service = AppHost.startService();
		AppHost.awaitScan(service, 30000);
		PrettyTime pretty = new PrettyTime();
		Notification n = lookBack(service);
		// (a 29th to 31st in a short month moves on: then only the years folder matches)
		assertEquals(pretty.format(otherMonth.getDate() == now.get(Calendar.DAY_OF_MONTH) ? otherMonth : years), n.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PhotoFolderChoiceActivity.class.getName() + " lookback", tap.getComponent().getClassName() + " " + tap.getAction());
		// With the months setting off, only past years match, so the second notification must name
		// the two-year-old folder.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_daily_reminder_months", false).commit();
		assertEquals(pretty.format(years), lookBack(service).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void alarmIsScheduledAtStartAndAtBoot() throws Exception {
		// The alarm exists before the test does anything, because it was set when the application
		// started.
		assertNotNull("scheduled by EagleEyeApplication", alarms.getNextScheduledAlarm());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the boot broadcast to its receiver.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		long wait = alarm.triggerAtTime - System.currentTimeMillis();
		// The next trigger must lie ahead of now but no more than one day away.
		assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);
		assertEquals(LookBackAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
