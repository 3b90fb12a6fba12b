/*
 * Runs the Google Drive screen, scan, folder index, previews and file operations against a
 * DriveServer that serves a temp folder for one token. The server starts once per class and its
 * URL goes into a system property. Before each test the token, the account and the GET_ACCOUNTS
 * permission are set up. Drive URIs are the authority plus the server's id for a path, so tests
 * build them through uri() rather than from paths. expiredTokenAsksForConsent clears the token to
 * check that both the screen and the scan lead to consent.
 */
package eu.brisario.android.commons.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import biz.pelterix.android.commons.cache.FolderCursor;
import biz.pelterix.android.commons.preview.ObjectStore;
import biz.pelterix.android.commons.storage.DriveStore;
import biz.pelterix.storage.model.ObjectRef;
import eu.brisario.TestPhotos;
import eu.brisario.android.commons.files.FileOps;
import eu.brisario.eagleeye.R;
import eu.brisario.eagleeye.cloud.GoogleDriveActivity;
import eu.brisario.standin.DriveServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** Google Drive: the accounts screen, the scan of source 9 with its folder tree, previews, file operations, on the Drive stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest extends CloudTestBase {

	/**
	 * The account's '@' is encoded as %40 in the authority.
	 */
	static final String ACCOUNT = "ann@example.com", AUTHORITY = "gdrive://ann%40example.com/";
	static File home;
	/**
	 * Shared by all tests in the class; its files persist between tests, so fileOperations
	 * restores what it changes only where it checks.
	 */
	static DriveServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		home = photos("drive");
		server = new DriveServer(home, "gd-token");
		server.start();
		System.setProperty("google.drive.api.url", server.rootUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void signIn() {
		GoogleAuthUtil.setTokenForTest("gd-token");
		shadowOf(AccountManager.get(APP)).addAccount(new Account(ACCOUNT, "com.google"));
		shadowOf((Application) APP).grantPermissions(Manifest.permission.GET_ACCOUNTS);
	}

	static String uri(String path) {
		// Items are addressed by the server's id for a path, not the path, so uri("photos/trip")
		// is AUTHORITY followed by the id the server gave that folder.
		return AUTHORITY + server.id(path);
	}

	/** Opens the Drive screen, presses add and picks the account in the picker. */
	static ActivityController<GoogleDriveActivity> pickAccount() {
		ActivityController<GoogleDriveActivity> screen = Robolectric.buildActivity(GoogleDriveActivity.class).setup();
		Activity a = screen.get();
		idle();
		a.findViewById(R.id.addDrive).performClick();
		// Add starts the account picker for a result; the test answers with the account name under
		// KEY_ACCOUNT_NAME, as the picker would.
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		return screen;
	}

	/** An account picked on the Drive screen is listed and scanned (in pages of one) when the screen is left: photos, previews and the folder tree. */
	@Test
	public void addAccountScanAndRemove() throws Exception {
		ActivityController<GoogleDriveActivity> screen = pickAccount();
		ViewGroup rows = screen.get().findViewById(R.id.drives);
		assertEquals(ACCOUNT, ((TextView) rows.getChildAt(0).findViewById(R.id.path)).getText().toString());
		// Pages of one make the scan follow the server's page tokens; the size is restored right
		// after.
		server.setPageSize(1);
		scanAfter(1, () -> screen.pause().stop().destroy());
		server.setPageSize(100);

		Map<String, ObjectRef> items = indexed();
		// A TreeSet, so equality ignores order; the keys must be exactly the two photos.
		assertEquals(new java.util.TreeSet<>(Arrays.asList(uri("photos/a.jpg"), uri("photos/trip/b#1.jpg"))), items.keySet());
		assertTrue(preview(items.get(uri("photos/trip/b#1.jpg"))) instanceof Bitmap);
		// The indexed row for the trip folder must name it "trip" and list only the photos
		// folder's URI as parent.
		FolderCursor trip = ((ObjectStore) service.getFolderStore()).queryFolder(uri("photos/trip"));
		assertTrue(trip.moveToFirst());
		assertEquals("trip " + Collections.singleton(uri("photos")), trip.getFolderName() + " " + trip.getParentFolders());
		// The cursor is closed before the account is removed below.
		trip.close();

		assertEquals(0, removeFirst(GoogleDriveActivity.class));
		assertTrue(DriveStore.getDrives(APP).isEmpty());
	}

	/** Copy in and out, new folder (inside its parent), paged list, rename and delete, as the file operations do them. */
	@Test
	public void fileOperations() throws Exception {
		File local = Files.createTempDirectory("local").toFile();
		byte[] bytes = Files.readAllBytes(TestPhotos.write(new File(local, "c.jpg"), null).toPath());
		// Copying into the photos folder's id creates photos/c.jpg in the server's folder on disk.
		Uri in = FileOps.copyFile(APP, Uri.fromFile(new File(local, "c.jpg")).toString(), uri("photos"), false);
		assertArrayEquals(bytes, Files.readAllBytes(new File(home, "photos/c.jpg").toPath()));
		file(uri("photos")).createDirectory("new");
		server.setPageSize(1);
		assertEquals(Arrays.asList("new", "trip"), names(file(uri("photos")).listFiles()));
		server.setPageSize(100);
		String trip = uri("photos/trip");
		// Renaming keeps the folder's id, so the old URI now reports the new name, unlike a
		// path-based root.
		file(trip).renameTo("journey");
		assertEquals("journey", file(trip).getName());
		assertTrue(new File(home, "photos/journey/b#1.jpg").isFile());
		file(uri("photos/new")).delete();
		assertFalse(new File(home, "photos/new").exists());

		new File(local, "c.jpg").delete();
		// With true the file moves back: it returns locally with the same bytes and leaves the
		// server.
		FileOps.copyFile(APP, in.toString(), Uri.fromFile(local) + "/", true);
		assertArrayEquals(bytes, Files.readAllBytes(new File(local, "c.jpg").toPath()));
		assertFalse(new File(home, "photos/c.jpg").exists());
	}

	/** A token that needs the user's consent again: the account's probe opens the consent screen, the scan posts the notification that opens it. */
	@Test
	public void expiredTokenAsksForConsent() throws Exception {
		// With no token set, the account is treated as needing consent, which this test follows
		// through.
		GoogleAuthUtil.setTokenForTest(null);
		ActivityController<GoogleDriveActivity> screen = pickAccount();
		Intent started = null;
		// Takes each started activity in turn for up to 200 times 25 ms, skipping any other start
		// until one carries the consent action.
		for (int i = 0; i < 200 && (started == null || !GoogleAuthUtil.ACTION_CONSENT_STAND_IN.equals(started.getAction())); i++) {
			Thread.sleep(25);
			started = shadowOf(screen.get()).getNextStartedActivity();
		}
		assertEquals(GoogleAuthUtil.ACTION_CONSENT_STAND_IN, started.getAction());
		// Leaving still brings one scan, which meets the same missing token.
		scanAfter(1, () -> screen.pause().stop().destroy());
		NotificationManager nm = (NotificationManager) APP.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The notification is read by the id the scan posts it under; its pending intent must
		// carry the consent action.
		Intent consent = shadowOf(shadowOf(nm).getNotification(4663413).contentIntent).getSavedIntent();
		assertEquals(GoogleAuthUtil.ACTION_CONSENT_STAND_IN, consent.getAction());
	}
}
