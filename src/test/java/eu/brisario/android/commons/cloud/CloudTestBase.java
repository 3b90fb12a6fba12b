/*
 * Starts the scan service before each test as the app starts it, waits for its first scans, and
 * destroys it afterwards. Subclasses read the index and previews through that service. Their
 * screen steps use the static helpers for the looper, rows and files. fileOperations runs one
 * sequence of copy, create, list, rename, delete and copy back against a cloud root. It checks
 * each step on the folder the server keeps on disk. APP is static so the static helpers can use
 * it, and it is set again in every startService.
 */
package eu.brisario.android.commons.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import biz.pelterix.api.SelectionListener;
import biz.pelterix.storage.model.ObjectRef;
import eu.brisario.TestPhotos;
import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.files.FileOps;
import eu.brisario.eagleeye.AppHost;
import eu.brisario.eagleeye.EagleEyeService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

/** The scan service as the app starts it, what its index then holds, and the app's file calls. */
abstract class CloudTestBase {

	static Context APP;
	EagleEyeService service;

	@Before
	public void startService() throws Exception {
		APP = RuntimeEnvironment.getApplication();
		service = AppHost.startService();
		// The start command is expected to finish two scans; scanAfter registers its listener
		// before running the command, so no refresh is missed.
		scanAfter(2, () -> service.onStartCommand(new Intent(APP, EagleEyeService.class), 0, 1));
	}

	@After
	public void stopService() {
		service.onDestroy();
	}

	/** Two folders of photos, one with a '#' in a name. */
	static File photos(String prefix) throws Exception {
		File home = java.nio.file.Files.createTempDirectory(prefix).toFile();
		TestPhotos.write(new File(home, "photos/a.jpg"), "2021:05:01 10:00:00");
		TestPhotos.write(new File(home, "photos/trip/b#1.jpg"), "2021:06:01 10:00:00");
		return home;
	}

	static void idle() {
		// Runs everything queued on Robolectric's main looper, where screens and listeners post
		// their work; without it that work does not progress.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens an accounts screen, deletes its first row; the rows left. */
	static int removeFirst(Class<? extends android.app.Activity> screen) {
		// setup() takes the screen through create, start and resume before the first row's delete
		// button is pressed; the count returned is the rows that remain.
		android.view.ViewGroup rows = org.robolectric.Robolectric.buildActivity(screen).setup().get().findViewById(eu.brisario.eagleeye.R.id.drives);
		rows.getChildAt(0).findViewById(eu.brisario.eagleeye.R.id.delete).performClick();
		return rows.getChildCount();
	}

	static DocumentFile file(String uri) throws IOException {
		return FileOps.forUri(APP, Uri.parse(uri));
	}

	static List<String> names(List<DocumentFile> files) throws IOException {
		List<String> names = new ArrayList<>();
		for (DocumentFile f : files)
			names.add(f.getName());
		// Sorted so assertions do not depend on the order the server's pages come in.
		Collections.sort(names);
		return names;
	}

	/** Copy in and out (names with '#'), new folder, paged list (pageSize sets the server's), rename and delete, as the file operations do them. */
	static void fileOperations(String root, File home, IntConsumer pageSize) throws Exception {
		File local = Files.createTempDirectory("local").toFile();
		// c#2.jpg is written without EXIF; its bytes are kept to compare after each copy.
		byte[] bytes = Files.readAllBytes(TestPhotos.write(new File(local, "c#2.jpg"), null).toPath());
		Uri in = FileOps.copyFile(APP, Uri.fromFile(new File(local, "c#2.jpg")).toString(), root, false);
		// root must name the photos folder, since the copy has to land in home/photos.
		assertArrayEquals(bytes, Files.readAllBytes(new File(home, "photos/c#2.jpg").toPath()));
		file(root).createDirectory("new");
		// With a page size of one, the two expected names take at least two pages, so the listing
		// must follow on past the first page.
		pageSize.accept(1);
		assertEquals(Arrays.asList("new", "trip"), names(file(root).listFiles()));
		pageSize.accept(100);
		// renameTo returns the new URI, here root followed by "journey".
		assertEquals(root + "journey", file(root + "trip").renameTo("journey").toString());
		assertTrue(new File(home, "photos/journey/b#1.jpg").isFile());
		file(root + "new").delete();
		assertFalse(new File(home, "photos/new").exists());

		new File(local, "c#2.jpg").delete();
		// With true the copy acts as a move: the local file comes back with the same bytes and the
		// cloud copy is gone.
		FileOps.copyFile(APP, in.toString(), Uri.fromFile(local) + "/", true);
		assertArrayEquals(bytes, Files.readAllBytes(new File(local, "c#2.jpg").toPath()));
		assertFalse(new File(home, "photos/c#2.jpg").exists());
	}

	/** Runs what asks for scans and waits until they have run. */
	void scanAfter(int scans, Runnable request) throws InterruptedException {
		// One count per expected scan, taken off by each onRefresh.
		CountDownLatch done = new CountDownLatch(scans);
		service.addScanListener(new SelectionListener() {
			@Override
			public void onRefresh() {
				done.countDown();
			}

			@Override
			public void onDismiss() {
			}
		});
		request.run();
		// Waits in 50 ms steps up to 600 times, about 30 s, idling the main looper between waits;
		// the loop ends as soon as all scans have reported.
		for (int i = 0; i < 600 && !done.await(50, TimeUnit.MILLISECONDS); i++)
			idle();
		// Called whether or not the latch reached zero.
		AppHost.awaitScan(service, 60000);
	}

	/** The URIs of the indexed photos and videos. */
	Map<String, ObjectRef> indexed() {
		return AppHost.indexed(service);
	}

	/** The preview the grid gets for an item. */
	Object preview(ObjectRef ref) throws InterruptedException {
		LinkedBlockingQueue<Object> delivered = new LinkedBlockingQueue<>();
		// The listener queues whatever preview is delivered; poll gives null after 20 s if none
		// arrives, which fails the callers' instanceof checks.
		service.getFolderStore().addListener(ref, (key, preview) -> delivered.add(preview));
		return delivered.poll(20, TimeUnit.SECONDS);
	}
}
