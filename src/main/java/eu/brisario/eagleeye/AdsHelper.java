package eu.brisario.eagleeye;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Banner ads, shown unless the user is premium (the same check as AdPolicy.isAdFree).
 */
public class AdsHelper {

	public static void setupBanner(Activity activity, AdView banner) {
		if (isPremium(activity)) {
			banner.setVisibility(View.GONE);
		} else {
			banner.loadAd(new AdRequest.Builder().build());
		}
	}

	public static boolean isPremium(Context context) {
		return AdPolicy.isAdFree(context);
	}
}
