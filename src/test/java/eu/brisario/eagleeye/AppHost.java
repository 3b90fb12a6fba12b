/*
 * Static helpers shared by the app's Robolectric tests. One wires up the app's service and
 * storage, and one the billing bind. One waits for a scan by running the main looper, one reads
 * the whole index into a map from data string to key, and one finds a dialog's text field. Tests
 * must call startService before anything binds the service or scans, and awaitScan after asking
 * for a scan.
 */
package eu.brisario.eagleeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Map;
import java.util.TreeMap;

import biz.pelterix.android.commons.cache.RecordCursor;
import biz.pelterix.api.FolderSelector;
import biz.pelterix.data.store.FolderStore;
import biz.pelterix.storage.model.ObjectRef;
import com.android.vending.billing.BillingServiceStandIn;

/**
 * Does the host's part that Robolectric leaves out: it creates and starts EagleEyeService, as the
 * app's startService asks, on a device whose external storage is mounted, and hands its binder to
 * every bindService of the app; it hands the billing stand-in to the billing bind, and lets the main
 * looper run while a scan goes on.
 */
public final class AppHost {

	private AppHost() {
	}

	public static EagleEyeService startService() {
		// As on a device: the external storage is mounted (Robolectric's starts "removed") and holds
		// the public folders such as DCIM (Robolectric keeps those apart), so the disk scan finds them.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
		Application app = RuntimeEnvironment.getApplication();
		// Created, then given one start command with flags 0 and start id 1, as a first start
		// would be.
		EagleEyeService service = Robolectric.buildService(EagleEyeService.class).create().startCommand(0, 1).get();
		// Every bindService for this component gets this binder, so the app and the test share one
		// service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EagleEyeService.class),
				service.onBind(new Intent(app, EagleEyeService.class)));
		return service;
	}

	/** Hands the billing stand-in (unpaid) to the app's bind of the Play Store's billing service. */
	public static void startBilling() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), new BillingServiceStandIn());
	}

	/** Runs the main looper until the service has no scan running, at most the given milliseconds. */
	public static void awaitScan(FolderSelector service, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		// A scan just asked for may not have begun yet: give it up to a second to start.
		for (long start = System.currentTimeMillis(); !service.isScanning() && System.currentTimeMillis() < start + 1000;) {
			Thread.sleep(10);
		}
		// Idle, then sleep, so main-thread work posted by the scan runs while it goes on; the loop
		// runs at least once and stops when the scan ends or the deadline passes, without failing
		// on timeout.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (service.isScanning() && System.currentTimeMillis() < end);
		// A last idle runs what the scan posted as it finished.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The URIs of the indexed photos and videos, with their keys. */
	public static Map<String, ObjectRef> indexed(FolderSelector service) {
		FolderStore store = service.getFolderStore();
		Map<String, ObjectRef> items = new TreeMap<>();
		// Each item key is looked up again to read its data, the URI; the TreeMap keeps the
		// entries sorted by URI.
		RecordCursor c = (RecordCursor) store.queryObjects(store.allObjectsFolder(false), false);
		while (c.moveToNext()) {
			RecordCursor row = (RecordCursor) store.queryByKey(c.getItemKey());
			row.moveToFirst();
			// The data bytes are decoded with the platform's default charset.
			items.put(new String(row.getData()), c.getItemKey());
			row.close();
		}
		c.close();
		return items;
	}

	/** A dialog's only field, which has no id. */
	public static EditText edit(View v) {
		// Depth first, it returns the first EditText in child order, and a leaf that is not an
		// EditText gives null; a child that matches is searched twice, once to test it and once to
		// return it.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (edit(((ViewGroup) v).getChildAt(i)) != null)
				return edit(((ViewGroup) v).getChildAt(i));
		return v instanceof EditText ? (EditText) v : null;
	}
}
