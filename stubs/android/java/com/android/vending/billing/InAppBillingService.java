// Stand-in for Google Play Store's in-app billing service (bound with the action
// "com.android.vending.billing.InAppBillingService.BIND"). It lists the five like packs and
// answers unpaid: nothing is owned and no buy intent is given, so no purchase can start.
// Tests alone may switch it to paid with InAppBillingService.Paid = true: a buy intent is then
// given; no app setting reaches this switch.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class InAppBillingService extends Service {

    /** Test switch: false (the default) answers unpaid. */
    public static boolean Paid = false;

    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    private static final String[][] LIKE_PACKS = {
            { "feelink_inapp_like_25", "€0,99", "25 Likes" },
            { "feelink_inapp_like_50", "€1,79", "50 Likes" },
            { "feelink_inapp_like_100", "€2,99", "100 Likes" },
            { "feelink_inapp_like_200", "€4,99", "200 Likes" },
            { "feelink_inapp_like_500", "€9,99", "500 Likes" } };

    private final BillingBinder _binder = new BillingBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    static class BillingBinder extends IInAppBillingService.Stub {

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            ArrayList<String> asked = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (asked != null) {
                for (String[] pack : LIKE_PACKS) {
                    if (asked.contains(pack[0]))
                        details.add("{\"productId\":\"" + pack[0] + "\",\"type\":\"inapp\",\"price\":\"" + pack[1]
                                + "\",\"title\":\"" + pack[2] + "\",\"description\":\"" + pack[2] + "\"}");
                }
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle reply = new Bundle();
            Context app = Paid ? CurrentApplication() : null;
            if (app == null) {
                reply.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return reply;
            }
            Intent buy = new Intent("com.android.vending.billing.PURCHASE");
            buy.putExtra("productId", sku);
            buy.putExtra("developerPayload", developerPayload);
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 1001, buy, PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_OK;
        }
    }

    /** The running application (the binder gets no Context of its own). */
    private static Context CurrentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
