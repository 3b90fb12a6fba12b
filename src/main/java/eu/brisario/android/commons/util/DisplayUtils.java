/*
 * Static helpers for window and display metrics. setFullscreen and clearFullscreen form a pair:
 * the second clears the same window flags and the same version-dependent system UI bits that the
 * first sets. The converters turn density-independent and scaled units into whole pixels using the
 * resources' display metrics.
 */
package eu.brisario.android.commons.util;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class DisplayUtils {

	public static void setFullscreen(Window window, boolean keepScreenOn) {
		if (keepScreenOn) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN +
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		int flags = window.getDecorView().getSystemUiVisibility();
		// API 19 and later hide the navigation bar in sticky immersive mode, where a swipe shows
		// the bars only briefly. Older versions can only dim them with low profile.
		if (Build.VERSION.SDK_INT >= 19) {
			flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
		    flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		window.getDecorView().setSystemUiVisibility(flags);
	}
	
	public static void clearFullscreen(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN +
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        int flags = window.getDecorView().getSystemUiVisibility();
		if (Build.VERSION.SDK_INT >= 19) {
		    flags &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	        flags &= ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
		    flags &= ~(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		                    
        window.getDecorView().setSystemUiVisibility(flags);
	}
	
	public static int dpToPx(Resources resources, float dp) {
        final float scale = resources.
        		getDisplayMetrics().density;
        // The cast truncates toward zero: 10dp at density 1.5 gives 15, and 1.5dp gives 2.25, so
        // 2.
        return (int) (dp * scale);
	}

	public static int spToPx(Resources resources, float sp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
	}	
	
	@TargetApi(17)
	public static boolean isRtl(Resources resources) {
		// The version test comes first, so getLayoutDirection, added in API 17, is never called on
		// older devices; those always count as left-to-right.
		return Build.VERSION.SDK_INT >= 17 && (resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
	}
}
