/*
 * Tests Dropbox against an in-process server that is configured through system properties. The
 * root folder, the token and the account name are set once per class. Sign-in is opened per test
 * through DropboxSignIn.allow and closed again with null. linkScanAndRemove covers linking on the
 * screen, a paged scan on leaving, a preview and removal. linkWhileLeaving checks that a link
 * completes after its screen is destroyed. fileOperations covers a ranged read, the shared
 * sequence and a copy into Google Drive.
 */
package eu.brisario.android.commons.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import biz.pelterix.android.commons.storage.DropboxStore;
import biz.pelterix.storage.model.ObjectRef;
import eu.brisario.android.commons.files.DropboxDocumentFile;
import eu.brisario.android.commons.storage.DropboxClientCache;
import eu.brisario.android.commons.files.FileOps;
import eu.brisario.eagleeye.R;
import eu.brisario.eagleeye.cloud.DropboxActivity;
import eu.brisario.standin.DriveServer;
import eu.brisario.standin.DropboxRequestor;
import eu.brisario.standin.DropboxSignIn;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** Dropbox: linking on the Dropbox screen, the scan of source 8, previews and file operations, on the in-process Dropbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest extends CloudTestBase {

	/**
	 * The token is the authority of dbx URIs, and photos/ is the folder the shared photos() helper
	 * creates under home.
	 */
	static final String ROOT = "dbx://dbx-token/photos/";
	static File home;

	@BeforeClass
	public static void setUpStandIn() throws Exception {
		home = photos("dropbox");
		System.setProperty("dropbox.root", home.getPath());
		System.setProperty("dropbox.token", "dbx-token");
		System.setProperty("dropbox.name", "Ann Lee");
	}

	@AfterClass
	public static void signOut() {
		// Closes sign-in so a later class does not start with a token allowed.
		DropboxSignIn.allow(null);
	}

	/** Linking asks the server for the account's name and lists it; leaving scans (pages of one); previews are the server's thumbnails. */
	@Test
	public void linkScanAndRemove() throws Exception {
		ActivityController<DropboxActivity> screen = Robolectric.buildActivity(DropboxActivity.class).setup();
		Activity a = screen.get();
		idle();
		a.findViewById(R.id.addDrive).performClick();
		// Pressing add starts Dropbox's AuthActivity; the test then allows the token and cycles
		// pause and resume, when the screen takes up the result.
		assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		DropboxSignIn.allow("dbx-token");
		screen.pause().resume();
		ViewGroup rows = a.findViewById(R.id.drives);
		// The account row arrives asynchronously, so this waits up to 200 times 25 ms, idling the
		// looper so the row can be added.
		for (int i = 0; i < 200 && rows.getChildCount() == 0; i++) {
			Thread.sleep(25);
			idle();
		}
		DropboxSignIn.allow(null);
		assertEquals("Ann Lee", ((TextView) rows.getChildAt(0).findViewById(R.id.path)).getText().toString());
		// Pages of one make the scan follow the server's continuations; the size is restored
		// afterwards for the later steps.
		DropboxRequestor.setPageSize(1);
		// Destroying the screen is expected to bring exactly one scan.
		scanAfter(1, () -> screen.pause().stop().destroy());
		DropboxRequestor.setPageSize(100);

		Map<String, ObjectRef> items = indexed();
		// The '#' of b#1.jpg is encoded as %23 in the key, while the file on disk keeps '#'.
		assertEquals("[" + ROOT + "a.jpg, " + ROOT + "trip/b%231.jpg]", items.keySet().toString());
		assertTrue(preview(items.get(ROOT + "trip/b%231.jpg")) instanceof Bitmap);

		// Removing the only row must leave none on screen and none stored.
		assertEquals(0, removeFirst(DropboxActivity.class));
		assertTrue(DropboxStore.getDropboxes(APP).isEmpty());
	}

	/** Leaving the screen while the account is looked up still links the account. */
	@Test
	public void linkWhileLeaving() throws Exception {
		DropboxSignIn.allow("dbx-token");
		synchronized (DropboxClientCache.class) { // the lookup waits for its client until the screen is gone
			// The lock is released once destroy returns; the account must still end up stored,
			// which the loop below polls for.
			Robolectric.buildActivity(DropboxActivity.class).setup().pause().stop().destroy();
		}
		DropboxSignIn.allow(null);
		for (int i = 0; i < 200 && DropboxStore.getDropboxes(APP).isEmpty(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertEquals(1, DropboxStore.getDropboxes(APP).size());
	}

	/** A ranged read; copy in and out (names with '#'), new folder, paged list, rename and delete; a photo copied on to Google Drive. */
	@Test
	public void fileOperations() throws Exception {
		byte[] bytes = Files.readAllBytes(new File(home, "photos/a.jpg").toPath());
		// openStreamAt(100) must yield the file from byte 100 to its end, compared with the same
		// slice of the local copy.
		try (InputStream tail = ((DropboxDocumentFile) file(ROOT + "a.jpg")).openStreamAt(100)) {
			assertArrayEquals(Arrays.copyOfRange(bytes, 100, bytes.length), tail.readAllBytes());
		}
		fileOperations(ROOT, home, DropboxRequestor::setPageSize);

		// A Drive server over a fresh folder takes the copy; the account's '@' is encoded as %40
		// in the gdrive URI, and false keeps the Dropbox source.
		File drive = Files.createTempDirectory("drive").toFile();
		DriveServer server = new DriveServer(drive, "gd-token");
		server.start();
		System.setProperty("google.drive.api.url", server.rootUrl());
		GoogleAuthUtil.setTokenForTest("gd-token");
		shadowOf(AccountManager.get(APP)).addAccount(new Account("bob@example.com", "com.google"));
		FileOps.copyFile(APP, ROOT + "a.jpg", "gdrive://bob%40example.com/root", false);
		server.stop();
		// The server is already stopped here; the check reads the file it wrote to disk.
		assertArrayEquals(Files.readAllBytes(new File(home, "photos/a.jpg").toPath()), Files.readAllBytes(new File(drive, "a.jpg").toPath()));
	}
}
