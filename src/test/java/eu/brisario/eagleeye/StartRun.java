/*
 * Runs the whole app once inside Robolectric and leaves two files for a person to read instead of
 * asserting anything. It copies an optional photo folder into DCIM, starts billing and the
 * service, and builds the launcher activity through setup(). It then waits on the scan and on the
 * main looper, draws the decor view into a PNG and writes the visible views as an indented text
 * tree. NATIVE graphics mode is what lets draw() put real pixels into the bitmap.
 */
package eu.brisario.eagleeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;

/**
 * The start command (see README): runs the app in Robolectric, its host. Copies the photos of
 * -Dphotos=DIR to where the device keeps pictures, starts the launcher as a user does, lets the
 * service bind and scan, then saves a picture of the screen and the view tree into target/start/.
 * Not a test: surefire runs it only when named with -Dtest=StartRun.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartRun {

	@Test
	public void start() throws Exception {
		String photos = System.getProperty("photos");
		if (photos != null) {
			File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			pictures.mkdirs();
			// Only plain files at the top of the folder are copied and subfolders are skipped; a
			// name already present in DCIM makes Files.copy throw, because no replace option is
			// passed.
			for (File file : new File(photos).listFiles()) {
				if (file.isFile()) {
					Files.copy(file.toPath(), new File(pictures, file.getName()).toPath());
				}
			}
		}
		AppHost.startBilling();
		EagleEyeService service = AppHost.startService();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setClass names the activity while keeping the MAIN action and LAUNCHER category, so the
		// activity sees the intent a home screen tap gives; setup() takes it through create, start
		// and resume.
		Activity activity = Robolectric.buildActivity(PhotoFolderChoiceActivity.class,
				launch.setClass(RuntimeEnvironment.getApplication(), PhotoFolderChoiceActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.awaitScan(service, 60000);
		// The folder list is reloaded and the pictures are made on background threads: let them land.
		for (int i = 0; i < 60; i++) {
			// Sixty rounds of 50 ms give the background work about three seconds of wall time, and
			// the tasks it posts to the main thread run after each sleep.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		File out = new File("target/start");
		out.mkdirs();
		// The window is laid out by the looper at the screen size of @Config, as a device does.
		View root = activity.getWindow().getDecorView();
		// With w360dp-h640dp at xxhdpi (3x), the decor view measures about 360*3 by 640*3, that is
		// 1080 by 1920 pixels, and that is the size of the PNG.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File screen = new File(out, "screen.png");
		try (FileOutputStream stream = new FileOutputStream(screen)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		File tree = new File(out, "views.txt");
		try (PrintWriter writer = new PrintWriter(tree, "UTF-8")) {
			dump(root, "", writer);
		}
		System.out.println("Screen: " + screen.getAbsolutePath());
		System.out.println("View tree: " + tree.getAbsolutePath());
	}

	private static void dump(View view, String indent, PrintWriter writer) {
		// A view that is INVISIBLE or GONE is skipped together with its whole subtree, so the text
		// file lists only what a user could see.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = "";
		try {
			// Only positive ids are looked up, since NO_ID is -1; an id with no resource entry,
			// such as one from generateViewId, throws NotFoundException and leaves id empty.
			id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		} catch (android.content.res.Resources.NotFoundException e) {
			// a generated id has no name
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Each line is the indent (two spaces per level of depth), the simple class name, an
		// optional #entryName and, for a TextView and its subclasses, the quoted text, e.g.
		// TextView #folder_name "Trip".
		writer.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				dump(((ViewGroup) view).getChildAt(i), indent + "  ", writer);
			}
		}
	}
}
