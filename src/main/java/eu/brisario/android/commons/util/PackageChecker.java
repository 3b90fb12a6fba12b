/*
 * Reports whether a package is installed: getPackageInfo throws NameNotFoundException for an
 * unknown name, which becomes false, and the returned info is discarded.
 */
package eu.brisario.android.commons.util;

import android.content.pm.PackageManager;

public class PackageChecker {

	public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
	    try {
	        packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}	
}
