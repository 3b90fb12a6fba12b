/*
 * Static helpers that read and write app settings in a SharedPreferences store under fixed keys.
 * Most getters fall back to false when a key is missing. isShowSortingCriterion falls back to
 * true, and the view type and slideshow delay have their own defaults.
 */
package eu.brisario.eagleeye;

import android.content.SharedPreferences;

public class AppPreferences {
	public static boolean isGeoOnly(SharedPreferences sp) {
		return sp.getBoolean("pref_key_geo_only", false);
	}
	
	public static boolean isScanNotificationsEnabled(SharedPreferences sp) {
		return sp.getBoolean("pref_scan_notifications", false);
	}
	
	public static boolean isOneDriveEnabled(SharedPreferences sp) {
		return sp.getBoolean("pref_one_drive", false);
	}

	public static int getDefaultViewType(SharedPreferences sp) {
		// The view type is stored as a string, so a missing key yields 2 and a non-numeric stored
		// value makes parseInt throw NumberFormatException.
		return Integer.parseInt(sp.getString("pref_key_default_view_type", "2"));
	}

	public static void setDefaultViewType(SharedPreferences sp, int viewType) {
		// Written as a string to match the getter's parse; apply() saves asynchronously.
		sp.edit().putString("pref_key_default_view_type", Integer.toString(viewType)).apply();
	}

	public static void setSlideshowDelay(SharedPreferences sp, int delay) {
		sp.edit().putInt("pref_key_slideshow_delay", delay).apply();
	}

	public static int getSlideshowDelay(SharedPreferences sp) {
		// The delay is an int under its own key, defaulting to 5 when unset.
		return sp.getInt("pref_key_slideshow_delay", 5);
	}

	public static boolean isMilesUnit(SharedPreferences sp) {
		return sp.getBoolean("pref_key_miles", false);
	}

	public static boolean isShowSortingCriterion(SharedPreferences sp) {
		return sp.getBoolean("pref_key_show_sorting_criterion", true);
	}

	public static void setShowSortingCriterion(SharedPreferences sp, boolean flag) {
		sp.edit().putBoolean("pref_key_show_sorting_criterion", flag).apply();
	}
}
