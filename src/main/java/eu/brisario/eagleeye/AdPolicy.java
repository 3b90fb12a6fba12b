package eu.brisario.eagleeye;

import android.content.Context;

import eu.brisario.android.commons.billing.BillingServiceConnection;

/**
 * The app's one premium check: ads are off only while the billing service reports the ad-free
 * product or the ad-free subscription as owned.
 */
public class AdPolicy {

	public static boolean isAdFree(Context context) {
		return BillingServiceConnection.isOwned("ad.free") || BillingServiceConnection.isOwned("ad.free.subscription.2");
	}
}
