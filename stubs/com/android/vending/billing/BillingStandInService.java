// Stand-in for the Play Store's billing service component (not the real service): an android.app.Service
// that hands out the BillingServiceStandIn binder, so that the app can bind it at run time under Robolectric
// (declare it in the manifest with the action com.android.vending.billing.InAppBillingService.BIND if needed).
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BillingStandInService extends Service {

    private final BillingServiceStandIn binder = new BillingServiceStandIn();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
