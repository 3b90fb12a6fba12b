/*
 * Makes the status and navigation bars translucent on API 19 and later. Each bar changes only when
 * its argument asks for it and the device allows translucent decor.
 */
package eu.brisario.android.commons.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class WindowTranslucency {

	public static void applyTranslucency(Activity activity, boolean navigationBar, boolean statusBar) {
		// kitkat translucency
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    int id = activity.getResources().getIdentifier(
                    "config_enableTranslucentDecor", "bool", "android");
		    // getIdentifier returns 0 when the platform lacks the config_enableTranslucentDecor
		    // resource; reading it is then skipped and no flag is set.
		    if (id != 0) {
	            if (activity.getResources().getBoolean(id)) {
	            	Window window = activity.getWindow();
	            	if (navigationBar) {
	            	    // Passing the flag as both value and mask sets just that bit and leaves
	            	    // other window flags unchanged.
	            	    window.setFlags(
	            	            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
	            	            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	            	}
	            	if (statusBar) {
	            	    window.setFlags(
	            	            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
	            	            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	            	}
	            }
		    }
		}
	}
}
