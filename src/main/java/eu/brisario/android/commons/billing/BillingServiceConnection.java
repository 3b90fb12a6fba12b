/*
 * Acts as the ServiceConnection for the in-app billing service and copies the owned product ids
 * into a static set shared by every instance and thread. Once connected, onServiceConnected runs
 * checkPurchases; isOwned then answers from the set without calling the service.
 * launchPurchaseFlow needs a live connection, and handlePurchaseResult simply repeats the check.
 */
package eu.brisario.android.commons.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Connection to the Play billing service (API 3). Once connected it reads the products the user
 * owns, and isOwned answers from that list only: nothing counts as bought until the billing
 * service has reported it. It also starts purchase flows.
 */
public class BillingServiceConnection implements ServiceConnection {

	/**
	 * Owned product ids of both item types, as the billing service last reported them.
	 */
	private static final Set<String> ownedSkus = new HashSet<String>();

	private final Activity activity;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; checkPurchases and
	 * launchPurchaseFlow both test it before use.
	 */
	private IInAppBillingService billingService = null;

	public BillingServiceConnection(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Static, so it can be called without any connection; it returns false until some instance in
	 * this process has completed a check.
	 */
	public static boolean isOwned(String sku) {
		synchronized (ownedSkus) {
			return ownedSkus.contains(sku);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		billingService = IInAppBillingService.Stub.asInterface(service);
		Set<String> before;
		synchronized (ownedSkus) {
			// A copy is taken under the lock so it can be compared after checkPurchases replaces
			// the set's contents.
			before = new HashSet<String>(ownedSkus);
		}
		checkPurchases();
		// The screen was set up with the purchases known before; it is rebuilt when they changed.
		synchronized (ownedSkus) {
			if (before.equals(ownedSkus)) {
				return;
			}
		}
		// Reached only when ownership changed, so an unchanged result never restarts the activity.
		activity.recreate();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		billingService = null;
	}

	/**
	 * Reads the owned "inapp" and "subs" products from the billing service. When the service is
	 * missing or fails, the list known before stays.
	 */
	public void checkPurchases() {
		if (billingService == null) {
			return;
		}
		// Results gather in this local set and replace the shared one only after both types have
		// been read in full; any early return leaves the shared set as it was.
		Set<String> owned = new HashSet<String>();
		try {
			for (String type : new String[] {"inapp", "subs"}) {
				String continuationToken = null;
				// Each call returns one page; a continuation token asks for the next, and a null
				// token ends the loop for this type.
				do {
					Bundle ownedItems = billingService.getPurchases(3, activity.getPackageName(), type, continuationToken);
					// A non-zero response code aborts the whole check, not just this type.
					if (ownedItems == null || ownedItems.getInt("RESPONSE_CODE") != 0) {
						return;
					}
					ArrayList<String> skus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					if (skus != null) {
						owned.addAll(skus);
					}
					continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				} while (continuationToken != null);
			}
		} catch (RemoteException e) {
			return;
		}
		synchronized (ownedSkus) {
			ownedSkus.clear();
			ownedSkus.addAll(owned);
		}
	}

	/**
	 * Starts the billing service's purchase screen; its result arrives at host's
	 * onActivityResult under requestCode.
	 */
	public void launchPurchaseFlow(Activity host, String sku, String itemType, int requestCode)
			throws IntentSender.SendIntentException, RemoteException {
		// A missing connection is reported as RemoteException, so the caller handles it like a
		// failed call.
		if (billingService == null) {
			throw new RemoteException("Billing service not connected");
		}
		// The empty last argument is the developer payload.
		Bundle buyIntentBundle = billingService.getBuyIntent(3, host.getPackageName(), sku, itemType, "");
		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		// A bad code and a missing pending intent both surface as RemoteException carrying the
		// code.
		if (response != 0 || pendingIntent == null) {
			throw new RemoteException("Billing response code " + response);
		}
		// Zero flag masks and values mean the empty fill-in Intent changes nothing in the purchase
		// intent.
		host.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	/**
	 * After a purchase the owned products are read again from the billing service; the result
	 * data itself unlocks nothing.
	 */
	public void handlePurchaseResult(Intent data) {
		checkPurchases();
	}
}
