/*
 * Checks whether Google Play services are available. On any result other than SUCCESS, it shows
 * the library's error dialog for that code, tied to requestCode, and returns false.
 */
package eu.brisario.android.commons.util;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServicesChecker {

	public static boolean checkPlayServices(Activity activity, int requestCode) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(resultCode, activity, requestCode).show();
			return false;
		}
		return true;
	}
}
