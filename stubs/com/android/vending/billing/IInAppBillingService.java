// Stand-in for com.android.vending.billing.IInAppBillingService, the Play Store In-app Billing v3 AIDL
// interface, written as Java from this app's callers (not the AIDL compiler's output, not the real service).
// Bundle keys: RESPONSE_CODE, BUY_INTENT, INAPP_PURCHASE_ITEM_LIST,
// INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST, INAPP_CONTINUATION_TOKEN.
// Response codes: 0 OK, 1 user canceled, 2 service unavailable, 3 billing unavailable, 4 item unavailable,
// 5 developer error, 6 error, 7 item already owned, 8 item not owned.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * Unlike a Stub for the real billing service, this class does not override onTransact, so a
     * call arriving through the binder from another process reaches none of these methods.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface of a binder in this process (the billing service stand-in). A binder of
         * another process is not supported here: null.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
