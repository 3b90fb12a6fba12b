package eu.brisario.eagleeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import biz.pelterix.api.FolderSelector;

/**
 * Does the host's part that Robolectric leaves out: it creates and starts EagleEyeService, as the
 * app's startService asks, and hands its binder to every bindService of the app, and lets the main looper run while a scan goes on.
 */
public final class AppHost {

	private AppHost() {
	}

	public static EagleEyeService startService() {
		Application app = RuntimeEnvironment.getApplication();
		EagleEyeService service = Robolectric.buildService(EagleEyeService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EagleEyeService.class),
				service.onBind(new Intent(app, EagleEyeService.class)));
		return service;
	}

	/** Runs the main looper until the service has no scan running, at most the given milliseconds. */
	public static void awaitScan(FolderSelector service, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (service.hasSelection() && System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
