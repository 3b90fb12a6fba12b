/*
 * Drives the local-directory and document-tree settings screens under Robolectric, then checks
 * what the scan index holds after each screen is left. Each of the first two tests adds an entry,
 * asserts the listed rows, leaves the screen and reads indexed(). It then reopens the screen,
 * deletes the entry and checks that the index dropped what it brought in. The nested Docs provider
 * serves a temp folder as a document tree. Its static dir must be set before Robolectric registers
 * it under the authority test.docs, since every query and open resolves ids against it.
 */
package biz.pelterix.android.commons.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import biz.pelterix.android.commons.R;
import eu.brisario.eagleeye.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;

/** The scan-directory and document-provider settings screens, and the scans that follow them. */
@RunWith(RobolectricTestRunner.class)
public class StorageSettingsTest extends SourceTestBase {

	/** Added directories are scanned, ignored ones are not; a removed one leaves the index. */
	@Test
	public void scanAndIgnoreDirectories() throws Exception {
		// Canonical form so the paths built from pics match the paths the screen and index report,
		// however the temp directory is reached.
		File pics = photos(Files.createTempDirectory("pics").toFile().getCanonicalFile());
		ActivityController<LocalDirsActivity> c = open(LocalDirsActivity.class);
		Activity a = c.get();
		ok(press(a.findViewById(R.id.addScanDir)), null, pics + "/");
		// The ignore entry lies inside the scan directory, so the scan must skip trip/b.jpg while
		// still taking a.jpg.
		ok(press(a.findViewById(R.id.addIgnoreDir)), null, pics + "/trip");
		assertTrue(rows(a, R.id.scanDirs).contains(pics.getPath()));
		assertTrue(rows(a, R.id.ignoreDirs).contains(pics + "/trip"));
		// The fixed storage row's disabled edit and delete show grey, an added directory's blue and red.
		int added = rows(a, R.id.scanDirs).indexOf(pics.getPath());
		// colours joins edit then delete for one row, so the expected string is row 0's two
		// colours followed by the added row's two.
		assertEquals("9e9e9e 9e9e9e 1e88e5 e53935", colours(a, 0) + " " + colours(a, added));
		leave(c);
		// Read only after leave(c), so the index reflects the directories the screen held when it
		// was left.
		Map<String, ?> items = indexed();
		assertTrue(items.containsKey("file://" + pics + "/a.jpg"));
		assertFalse(items.containsKey("file://" + pics + "/trip/b.jpg"));

		// Reopening rebuilds the rows, so the position of the directory is looked up again rather
		// than reused.
		a = (c = open(LocalDirsActivity.class)).get();
		row(a, R.id.scanDirs, rows(a, R.id.scanDirs).indexOf(pics.getPath()), R.id.delete).performClick();
		assertFalse(rows(a, R.id.scanDirs).contains(pics.getPath()));
		leave(c);
		// Once the directory is removed and the screen left again, its photos must be gone from
		// the index.
		assertFalse(indexed().containsKey("file://" + pics + "/a.jpg"));
	}

	/**
	 * Returns the RGB hex of the edit and delete buttons of one scan-directory row,
	 * space-separated, e.g. "9e9e9e 9e9e9e" for row 0; getCurrent() takes the drawable the
	 * button's state now selects.
	 */
	private static String colours(Activity a, int index) {
		String colours = "";
		for (int button : new int[] {R.id.edit, R.id.delete}) {
			Drawable shown = ((ImageView) row(a, R.id.scanDirs, index, button)).getDrawable().getCurrent();
			// The mask drops the alpha byte before toHexString; leading zeros are not padded, so a
			// colour such as 0x00ff00 would read "ff00".
			colours += " " + Integer.toHexString(((GradientDrawable) shown).getColor().getDefaultColor() & 0xffffff);
		}
		// Each pass prefixes a space, so trim removes only the leading one.
		return colours.trim();
	}

	/** A tree picked on the document-providers screen is kept, listed and scanned; released, it leaves the index. */
	@Test
	public void documentTreeGrantedScannedReleased() throws Exception {
		// dir is assigned inside the call so photos are written under docs/photos, the id the tree
		// below is built on.
		photos(new File(Docs.dir = Files.createTempDirectory("docs").toFile(), "photos"));
		Robolectric.setupContentProvider(Docs.class, "test.docs");

		ActivityController<UriPermissionsActivity> c = open(UriPermissionsActivity.class);
		Activity a = c.get();
		a.findViewById(R.id.addUriPermission).performClick();
		// Pressing add starts the tree picker for a result; the test answers that request directly
		// instead of running a picker.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		Uri tree = DocumentsContract.buildTreeDocumentUri("test.docs", "photos");
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
		// receiveResult delivers the pick to the screen; idle() runs the main-looper work it posts
		// before the rows are read.
		idle();
		assertEquals("[test.docs/tree/photos]", rows(a, R.id.uriPermissions).toString());
		leave(c);
		// Docs builds child ids as "photos/a.jpg" and "photos/trip/b.jpg", and the '/' inside an
		// id is encoded as %2F in the document URI, so a key reads ".../document/photos%2Fa.jpg".
		String photos = tree + "/document/photos%2F";
		assertEquals("[" + photos + "a.jpg, " + photos + "trip%2Fb.jpg]", indexed().keySet().toString());

		a = (c = open(UriPermissionsActivity.class)).get();
		row(a, R.id.uriPermissions, 0, R.id.delete).performClick();
		// Deleting the row must release the persisted permission, leaving the resolver with none.
		assertTrue(a.getContentResolver().getPersistedUriPermissions().isEmpty());
		leave(c);
		assertTrue(indexed().isEmpty());
	}

	/** A folder in a tree granted at a volume's root, whose id ends in ':', lists its sub-folders. */
	@Test
	public void folderOfAVolumeRootTree() throws Exception {
		// Only folders are made; the id "primary:" maps to dir/primary/ and "primary:DCIM" to
		// dir/primary/DCIM because Docs turns ':' into '/'.
		new File(Docs.dir = Files.createTempDirectory("docs").toFile(), "primary/DCIM/Trip").mkdirs();
		Robolectric.setupContentProvider(Docs.class, "test.docs");
		Uri tree = DocumentsContract.buildTreeDocumentUri("test.docs", "primary:");
		Uri dcim = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:DCIM");
		// Listing DCIM queries the children of "primary:DCIM"; that id does not end in ':', so
		// Docs joins the child with '/', giving "primary:DCIM/Trip".
		assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:DCIM/Trip"),
				new eu.brisario.android.commons.files.ContentDocumentFile(RuntimeEnvironment.getApplication(), dcim).listFiles().get(0).getUri());
	}

	/** A document tree over a folder, as a provider app serves one (in the form Robolectric hands queries on); ':' in an id stands for '/'. */
	public static class Docs extends ContentProvider {
		/**
		 * Folder that every id resolves under; static because Robolectric creates the provider
		 * itself, so a test sets it before setupContentProvider.
		 */
		static File dir;

		public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Single-document and children URIs both carry a document id; only the path suffix
			// tells a children listing from a one-row query.
			String id = DocumentsContract.getDocumentId(uri);
			if (!uri.getPath().endsWith("/children"))
				return rows(projection, id);
			String[] ids = new File(dir, id.replace(':', '/')).list();
			for (int i = 0; i < ids.length; i++)
				ids[i] = id + (id.endsWith(":") ? "" : "/") + ids[i];
			return rows(projection, ids);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Always opened read-only, whatever mode is asked for.
			return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri).replace(':', '/')), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/**
		 * Every document reports image/jpeg here; folders get their type from the cursor's mime
		 * column instead.
		 */
		public String getType(Uri uri) { return "image/jpeg"; }

		/**
		 * One row per id, filled from the file the id maps to; MatrixCursor's
		 * RowBuilder.add(column, value) skips columns not in the projection, so one builder serves
		 * any projection.
		 */
		static Cursor rows(String[] projection, String... ids) {
			MatrixCursor c = new MatrixCursor(projection);
			for (String id : ids) {
				File f = new File(dir, id.replace(':', '/'));
				c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
						.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg")
						.add(Document.COLUMN_LAST_MODIFIED, f.lastModified()).add(Document.COLUMN_SIZE, f.length());
			}
			return c;
		}

		/**
		 * The write operations change nothing; the tests only read from the tree.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
