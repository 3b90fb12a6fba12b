/*
 * Runs EagleEyeService in-process the way the app starts it, and drives its settings screens with
 * Robolectric. Screens are opened, dialog fields are filled and confirmed, and leaving a screen
 * asks for a scan that scanAfter waits out. The shared checks then compare the index from
 * indexed(), and the server's files on disk, with what should be there. Each UI step is followed
 * by idle(), so that main-looper work posted by clicks has run before the next step.
 */
package biz.pelterix.android.commons.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import biz.pelterix.android.commons.R;
import biz.pelterix.api.SelectionListener;
import biz.pelterix.storage.model.ObjectRef;
import eu.brisario.android.commons.files.*;
import eu.brisario.eagleeye.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

/** The scan service as the app starts it, its settings screens as a user works them, and what the index then holds. */
abstract class SourceTestBase {

	/**
	 * Started anew for every test and destroyed after it; the servers in the subclasses live for
	 * the whole class.
	 */
	EagleEyeService service;

	@Before
	public void startService() throws Exception {
		service = AppHost.startService();
		// the system's start command: the service sets up its store and scanner and scans the device
		scanAfter(2, () -> service.onStartCommand(new Intent(RuntimeEnvironment.getApplication(), EagleEyeService.class), 0, 1));
	}

	@After
	public void stopService() {
		// Runs after every test, so no service outlives its test.
		service.onDestroy();
	}

	static int freePort() throws Exception {
		// Port 0 lets the system choose a free port. The socket is closed before returning, so the
		// server can bind the port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A small JPEG without EXIF. */
	static void jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		// A 64×48 JPEG with all pixels at their initial value, written by ImageIO without EXIF.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	/** A folder with photos in it and in a sub-folder. */
	static File photos(File dir) throws Exception {
		jpeg(new File(dir, "a.jpg"));
		jpeg(new File(dir, "trip/b.jpg"));
		return dir;
	}

	static void idle() {
		// Runs everything queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a settings screen as SettingsFragment does. */
	static <A extends Activity> ActivityController<A> open(Class<A> screen) {
		// setup() creates, starts and resumes the activity; idle then runs what that posted.
		ActivityController<A> c = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
		idle();
		return c;
	}

	/** Presses a button that opens a dialog. */
	static AlertDialog press(View button) {
		button.performClick();
		idle();
		// The dialog the click opened is the latest one shown.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types the values into the dialog's fields and presses OK. */
	static void ok(AlertDialog d, int[] fields, String... values) {
		for (int i = 0; i < values.length; i++)
			(fields == null ? AppHost.edit(d.getWindow().getDecorView()) : (EditText) d.findViewById(fields[i])).setText(values[i]);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A button of a list's row. */
	static View row(Activity a, int list, int index, int button) {
		// index is the row's position among the list's children.
		return ((ViewGroup) a.findViewById(list)).getChildAt(index).findViewById(button);
	}

	/** The texts of a list's rows. */
	static List<String> rows(Activity a, int list) {
		ViewGroup g = a.findViewById(list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < g.getChildCount(); i++)
			rows.add(((TextView) ((ViewGroup) g.getChildAt(i)).getChildAt(0)).getText().toString());
		return rows;
	}

	/** Runs what asks for scans (leaving a screen asks for one) and waits until they have run. */
	void scanAfter(int scans, Runnable request) throws InterruptedException {
		// Counts onRefresh calls, one per scan that should be waited for.
		CountDownLatch done = new CountDownLatch(scans);
		SelectionListener l = new SelectionListener() {
			public void onRefresh() { done.countDown(); }
			public void onDismiss() { }
		};
		service.addScanListener(l);
		request.run();
		// Up to 600 waits of 50 ms each, about 30 s, idling the main looper between them so posted
		// scan work can run. awaitScan then waits up to 60 s more, whether or not the latch
		// reached zero.
		for (int i = 0; i < 600 && !done.await(50, TimeUnit.MILLISECONDS); i++)
			idle();
		AppHost.awaitScan(service, 60000);
		l.onDismiss();
	}

	/** Leaves a screen as its Up button does. */
	void leave(ActivityController<?> c) throws InterruptedException {
		// Pause, stop and destroy in lifecycle order; leaving the screen asks for one scan.
		scanAfter(1, () -> c.pause().stop().destroy());
	}

	/** The URIs of the indexed photos and videos. */
	Map<String, ObjectRef> indexed() {
		return AppHost.indexed(service);
	}

	/** An entry added on a settings screen is listed, and scanned when the screen is left; its photos get previews. */
	<A extends Activity> void addedIsScanned(Class<A> screen, int add, int list, int[] fields, String row, String root,
			String... values) throws Exception {
		ActivityController<A> c = open(screen);
		ok(press(c.get().findViewById(add)), fields, values);
		assertEquals(Arrays.asList(row), rows(c.get(), list));
		leave(c);
		Map<String, ObjectRef> items = indexed();
		// Both photos, the one in the folder and the one in its trip sub-folder, are indexed under
		// root.
		assertEquals("[" + root + "a.jpg, " + root + "trip/b.jpg]", items.keySet().toString());
		LinkedBlockingQueue<Object> previews = new LinkedBlockingQueue<>();
		// The listener receives b's preview once it is made; poll waits up to 20 s for it.
		service.getFolderStore().addListener(items.get(root + "trip/b.jpg"), (key, preview) -> previews.add(preview));
		assertTrue(previews.poll(20, TimeUnit.SECONDS) instanceof Bitmap);
	}

	/** Copy in, new folder, rename, list, and move out, as the file operations do them on a server folder. */
	static void fileOperations(String root, File dir) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File local = Files.createTempDirectory("local").toFile();
		jpeg(new File(local, "c.jpg"));
		byte[] bytes = Files.readAllBytes(new File(local, "c.jpg").toPath());
		DocumentFile photos = FileOps.forUri(app, Uri.parse(root));
		photos.createDirectory("new");
		// The last argument is false for a copy and true for a move. The copy lands in new/ and is
		// checked byte for byte on the server's own disk.
		Uri copy = FileOps.copyFile(app, Uri.fromFile(new File(local, "c.jpg")).toString(), root + "new/", false);
		assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "new/c.jpg").toPath()));
		// The rename returns the new URI, which must be root + "new/d.jpg".
		Uri renamed = FileOps.forUri(app, copy).renameTo("d.jpg");
		assertEquals(root + "new/d.jpg", renamed.toString());
		Set<String> names = new TreeSet<>();
		for (DocumentFile f : photos.listFiles())
			names.add(f.getName());
		// The sorted listing of the server folder must be exactly [new, trip].
		assertEquals("[new, trip]", names.toString());

		// a move reads the server's file, compares lengths, then deletes it there
		new File(local, "c.jpg").delete();
		// A move to the local folder's URI with a trailing '/'. The file keeps its server name
		// d.jpg.
		FileOps.copyFile(app, renamed.toString(), Uri.fromFile(local) + "/", true);
		assertArrayEquals(bytes, Files.readAllBytes(new File(local, "d.jpg").toPath()));
		// After the move, the file is gone on the server.
		assertFalse(new File(dir, "new/d.jpg").exists());
	}

	/**
	 * A wrong password is refused: nothing is indexed and reads fail. Edit finds the saved values again and mends the
	 * password; remove drops the entry, its password and its photos. The last value is the password.
	 */
	<A extends Activity> void wrongPasswordEditAndRemove(Class<A> screen, int add, int list, int[] fields, String[] values,
			String password, String item, String prefs) throws Exception {
		ActivityController<A> c = open(screen);
		// A dialog confirmed with all fields empty adds no row.
		ok(press(c.get().findViewById(add)), fields, "", "", "", "");
		assertTrue(rows(c.get(), list).isEmpty());
		// These values end with a wrong password, so the scan that follows indexes nothing.
		ok(press(c.get().findViewById(add)), fields, values);
		leave(c);
		assertTrue(indexed().isEmpty());
		// Opening the item must throw an IOException; if the open succeeds, the test fails.
		try (InputStream in = FileOps.forUri(RuntimeEnvironment.getApplication(), Uri.parse(item)).openInputStream()) {
			fail("read with a wrong password");
		} catch (IOException expected) {
		}

		Activity a = (c = open(screen)).get();
		AlertDialog edit = press(row(a, list, 0, R.id.edit));
		// The edit dialog shows the saved values, the wrong password included.
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], ((TextView) edit.findViewById(fields[i])).getText().toString());
		// Changes the caller's array: the last value becomes the right password before it is
		// typed.
		values[values.length - 1] = password;
		ok(edit, fields, values);
		leave(c);
		// Both photos are indexed now, the tested item among them.
		assertEquals(2, indexed().size());
		assertTrue(indexed().containsKey(item));

		a = (c = open(screen)).get();
		row(a, list, 0, R.id.delete).performClick();
		assertTrue(rows(a, list).isEmpty());
		// Removal leaves the preferences file named by prefs empty, the password included.
		assertTrue(a.getSharedPreferences(prefs, 0).getAll().isEmpty());
		leave(c);
		assertTrue(indexed().isEmpty());
	}
}
