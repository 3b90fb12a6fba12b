/*
 * Scans a DCIM folder holding two dated photos, one with a position, and a three-byte file that is
 * not a JPEG. It then checks the scan-complete notification and its details screen, and that no
 * notification appears with the setting off. It also checks that places are named by a Geocoder
 * shadow that answers Wien, Österreich for every position. scan writes the setting before starting
 * the service, so the service's first scan already sees it.
 */
package eu.brisario.eagleeye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import biz.pelterix.android.commons.preview.ObjectStore;
import biz.pelterix.android.commons.service.ScanDetailsActivity;
import eu.brisario.TestPhotos;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanTest.ViennaGeocoder.class)
public class ScanTest {
	final Application app = RuntimeEnvironment.getApplication();
	final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

	/** A device's geocoder: every position is in Vienna. */
	@Implements(Geocoder.class)
	public static class ViennaGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.GERMANY);
			address.setLocality("Wien");
			address.setCountryName("Österreich");
			return Collections.singletonList(address);
		}
	}

	EagleEyeService scan(boolean notify) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_scan_notifications", notify).commit();
		TestPhotos.write(new File(dcim, "Trip/a.jpg"), "2023:06:10 10:00:00", 48.2, 16.37);
		TestPhotos.write(new File(dcim, "Trip/b.jpg"), "2023:06:10 11:00:00");
		// Three bytes with no image data, so the details show 3 found but only 2 added.
		Files.write(new File(dcim, "Trip/broken.jpg").toPath(), new byte[] {1, 2, 3});
		EagleEyeService service = AppHost.startService();
		AppHost.awaitScan(service, 30000);
		return service;
	}

	@Test
	public void scanNotificationOpensTheScanDetails() throws Exception {
		scan(true);
		Notification n = shadowOf(notifications).getNotification(-2023676617);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(app.getString(R.string.message_scan_completed)));
		Intent details = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ScanDetailsActivity.class.getName(), details.getComponent().getClassName());
		ScanDetailsActivity screen = Robolectric.buildActivity(ScanDetailsActivity.class, details).setup().get();
		String text = ((TextView) screen.findViewById(R.id.details)).getText().toString();
		assertTrue(text, text.contains("Found      3 ") && text.contains("Added      2 ") && text.contains("1. "));
		// Opening the details screen must have removed the notification.
		assertNull(shadowOf(notifications).getNotification(-2023676617));
	}

	@Test
	public void noScanNotificationWhenTheSettingIsOff() throws Exception {
		scan(false);
		// Zero means no notification of any kind, not just no scan notification.
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void geocodingNamesThePlacesOfPositionedPhotos() throws Exception {
		ObjectStore store = (ObjectStore) scan(false).getFolderStore();
		// Place naming finishes after the scan, so the test polls for the name, written as country
		// then locality.
		StartTest.await(() -> "Österreich, Wien".equals(store.listPlaceFolders(true).get(0).getName()));
		assertEquals("Österreich", store.listCountryFolders(true).get(0).getName());
		// One geocoder request, since b.jpg has no position.
		assertEquals(1L, app.getSharedPreferences("ReacherService", 0).getLong("GeocoderRequests", 0));
	}
}
