// Stand-in for the Play Store's in-app billing service (not the real service): a Binder implementing
// IInAppBillingService that answers "unpaid": billing supported, nothing owned,
// every purchase ends as "user canceled". Only a test's own call (setOwnedForTest) makes it report an
// owned product; resetForTest() forgets them again.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** item type ("inapp"/"subs") + ":" + sku -> {purchase data or null, signature} */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    /** Stand-in only, for tests: the product is owned; the purchase data is made up at query time, unsigned. */
    public static void setOwnedForTest(String itemType, String sku) {
        setOwnedForTest(itemType, sku, null, "");
    }

    /** Stand-in only, for tests: the product is owned with the given purchase JSON and signature. */
    public static void setOwnedForTest(String itemType, String sku, String purchaseData, String signature) {
        synchronized (owned) {
            owned.put(itemType + ":" + sku, new String[]{purchaseData, signature});
        }
    }

    /** Stand-in only, for tests: nothing is owned. */
    public static void resetForTest() {
        synchronized (owned) {
            owned.clear();
        }
    }

    private static boolean knownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && knownType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        synchronized (owned) {
            // No BUY_INTENT is ever returned here. The Play Store service answers an unowned item
            // with RESULT_OK and a PendingIntent under BUY_INTENT, while this stub answers with a
            // result code only.
            result.putInt("RESPONSE_CODE", owned.containsKey(type + ":" + sku) ? RESULT_ITEM_ALREADY_OWNED
                    : RESULT_USER_CANCELED);
        }
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (owned) {
            for (Map.Entry<String, String[]> entry : owned.entrySet()) {
                String key = entry.getKey();
                int colon = key.indexOf(':');
                if (!key.substring(0, colon).equals(type)) {
                    continue;
                }
                String sku = key.substring(colon + 1);
                String purchaseData = entry.getValue()[0];
                if (purchaseData == null) {
                    try {
                        purchaseData = new JSONObject()
                                .put("orderId", "stand-in." + sku)
                                .put("packageName", packageName)
                                .put("productId", sku)
                                .put("purchaseTime", 0L)
                                .put("purchaseState", 0)
                                .put("developerPayload", "")
                                .put("purchaseToken", "stand-in-token:" + type + ":" + sku)
                                .toString();
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                skus.add(sku);
                data.add(purchaseData);
                signatures.add(entry.getValue()[1]);
            }
        }
        Bundle result = new Bundle();
        // continuationToken is ignored and INAPP_CONTINUATION_TOKEN is never set, so every
        // matching item comes back in this one reply.
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
