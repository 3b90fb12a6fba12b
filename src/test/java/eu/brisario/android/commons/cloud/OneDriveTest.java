/*
 * Runs a local OneDrive server over a photos folder for the whole class, points the app's OneDrive
 * client at it with a fixed token, and drives the app through it. Each test first signs in through
 * the settings checkbox, which adds the drive and scans it. It then checks the index, previews,
 * folder listings or file operations against files written under the server's home folder. The
 * server's token and page size are shared state that tests change and then set back. The
 * class-level setup must run before any test, and the server stops after all of them.
 */
package eu.brisario.android.commons.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.preference.PreferenceFragment;

import com.onedrive.sdk.extensions.OneDriveClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import biz.pelterix.android.commons.storage.OneDriveStore;
import biz.pelterix.storage.model.ObjectRef;
import eu.brisario.TestPhotos;
import eu.brisario.eagleeye.R;
import eu.brisario.eagleeye.SettingsActivity;
import eu.brisario.standin.OneDriveServer;

import java.io.File;
import java.util.Map;

/** OneDrive: sign-in from settings, the scan of source 10, previews and file operations, on the OneDrive stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest extends CloudTestBase {

	static final String ROOT = "onedrv:///photos/";
	static File home;
	static OneDriveServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server serves this folder, and tests add or delete files under home/photos, the
		// folder that ROOT names; writing home/photos/d.jpg later yields the key ROOT + "d.jpg".
		home = photos("onedrive");
		server = new OneDriveServer(home, "od-token");
		server.start();
		// Set once before any test signs in, so the app's OneDrive requests reach the local server
		// and carry the token it accepts.
		System.setProperty("onedrive.api.url", server.serviceRoot());
		OneDriveClient.setAccessTokenForTest("od-token");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Ticks the settings checkbox as a user does: signs in, adds the drive and scans it. */
	Runnable signIn() throws InterruptedException {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle();
		PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
		// The same Runnable ticks the box on its first run and unticks it on the next, so it is
		// returned for a test that removes the drive.
		Runnable box = () -> f.findPreference("pref_one_drive").performClick(f.getPreferenceScreen());
		scanAfter(1, box);
		return box;
	}

	/** Ticking the box in settings signs in and adds the drive; the scan, over pages of one item, indexes both folders; previews come from its thumbnails; unticking removes the drive. */
	@Test
	public void signInScanAndPreview() throws Exception {
		// Pages of one item make the scan follow the server's paging on every listing; the size
		// goes back to 100 before the later checks so they list in one page.
		server.setPageSize(1);
		Runnable box = signIn();
		server.setPageSize(100);
		assertEquals(1, OneDriveStore.getOneDrives(APP).size());
		Map<String, ObjectRef> items = indexed();
		// A '#' in a name shows percent-encoded as %23 in the indexed key.
		assertEquals("[" + ROOT + "a.jpg, " + ROOT + "trip/b%231.jpg]", items.keySet().toString());
		assertTrue(preview(items.get(ROOT + "trip/b%231.jpg")) instanceof Bitmap);
		// Running the same click again unticks the box, and the drive is then gone.
		scanAfter(1, box);
		assertTrue(OneDriveStore.getOneDrives(APP).isEmpty());
	}

	/** A token the server no longer takes: the scan keeps what was indexed, and the scanner still runs once signed in again. */
	@Test
	public void expiredTokenKeepsIndex() throws Exception {
		signIn();
		// From here the server accepts only the renewed token, so the app's token is refused
		// during the next scan.
		server.setToken("renewed");
		scanAfter(1, () -> service.requestScan(10));
		// The refused scan must have ended and must leave both items indexed.
		assertFalse(service.isScanning());
		assertEquals(2, indexed().size());
		server.setToken("od-token");
		// A new photo that only a working scan can index, which shows the scanner still runs after
		// the refused one.
		TestPhotos.write(new File(home, "photos/d.jpg"), null);
		scanAfter(1, () -> service.requestScan(10));
		// Deleted once the scan has indexed it, so the files on the server are as before; the
		// index keeps its key because nothing rescans.
		new File(home, "photos/d.jpg").delete();
		assertTrue(indexed().containsKey(ROOT + "d.jpg"));
	}

	/** A sub-folder whose name holds '#', '?' and '%' lists as itself, and so do its own sub-folders. */
	@Test
	public void folderNamedWithReservedCharacters() throws Exception {
		signIn();
		// A folder whose name holds characters reserved in URIs, with one child folder, made
		// straight on the server's disk.
		new File(home, "photos/a#?%b/c").mkdirs();
		eu.brisario.android.commons.files.DocumentFile odd = null;
		for (eu.brisario.android.commons.files.DocumentFile folder : file(ROOT).listFiles())
			odd = folder.getName().startsWith("a") ? folder : odd;
		assertEquals("a#?%b [c]", odd.getName() + " " + names(odd.listFiles()));
		// Both deletes must succeed, the child first, so the folder is gone before the next test.
		assertTrue(new File(home, "photos/a#?%b/c").delete() && new File(home, "photos/a#?%b").delete());
	}

	/** Copy in and out (names with '#'), new folder, paged list, rename and delete, as the file operations do them. */
	@Test
	public void fileOperations() throws Exception {
		signIn();
		// The shared file operations run against this drive and get the server's page-size setter
		// so they can list in pages.
		fileOperations(ROOT, home, server::setPageSize);
	}
}
