/*
 * Checks ad removal and the purchase dialog against BillingServiceStandIn. With nothing owned, a
 * purchase attempt ends in a toast and the banner stays. With an owned subscription, the banner is
 * gone and the buy button is disabled. A diagnostics screen logs the billing answers. Each test
 * starts billing and the service first. The After hook resets ownership and has the launcher
 * recheck purchases, so premium does not carry into the next test.
 */
package eu.brisario.eagleeye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<PhotoFolderChoiceActivity> launcher;

	@Before
	public void billing() {
		AppHost.startBilling();
		AppHost.startService();
	}

	@After
	public void unpaid() {
		BillingServiceStandIn.resetForTest();
		// launcher stays null in tests that never open the chooser, such as the diagnostics one.
		if (launcher != null)
			launcher.get().getBillingHelper().checkPurchases();
	}

	PhotoFolderChoiceActivity start() {
		launcher = Robolectric.buildActivity(PhotoFolderChoiceActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return launcher.get();
	}

	View purchaseDialog(PhotoFolderChoiceActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.menu_purchase_products);
		shadowOf(Looper.getMainLooper()).idle();
		// Idling lets the dialog fragment attach, so the lookup by the tag "Purchase Dialog" finds
		// it; the all-inclusive button is returned.
		return ((AlertDialog) ((InAppProductsDialog) activity.getFragmentManager().findFragmentByTag("Purchase Dialog")).getDialog()).findViewById(R.id.allInclusive);
	}

	@Test
	public void purchaseDialogRefusesWhenUnpaid() {
		PhotoFolderChoiceActivity activity = start();
		View buy = purchaseDialog(activity);
		assertTrue(buy.isEnabled());
		buy.performClick();
		// The button is enabled, but billing answers the click with this toast and the app stays
		// with ads.
		assertEquals("Billing response code 1", ShadowToast.getTextOfLatestToast());
		assertFalse(AdPolicy.isAdFree(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.banner).getVisibility());
	}

	/** Only the billing service's report turns premium on. */
	@Test
	public void ownedProductReportedByBillingRemovesAds() {
		// Ownership is set before start, so the activity's first purchase check already sees it.
		BillingServiceStandIn.setOwnedForTest("subs", "ad.free.subscription.2");
		start();
		assertTrue(AdPolicy.isAdFree(app));
		assertEquals(View.GONE, launcher.get().findViewById(R.id.banner).getVisibility());
		assertNull(Robolectric.buildActivity(CollageActivity.class).get().getCaption());
		assertFalse(purchaseDialog(launcher.get()).isEnabled());
	}

	@Test
	public void diagnosticsScreenLogsTheBillingAnswers() {
		CheckInAppPurchasesActivity activity = Robolectric.buildActivity(CheckInAppPurchasesActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String log = ((TextView) activity.findViewById(R.id.log)).getText().toString();
		assertTrue(log, log.contains("Checking 'subs' support...\n0 - Success"));
		// split yields one more piece than there are matches, so this asserts exactly two "0 items
		// found".
		assertEquals(log, 2, log.split("0 items found").length - 1);
	}
}
