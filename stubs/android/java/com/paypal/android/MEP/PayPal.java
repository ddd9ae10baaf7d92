// Stand-in for PayPal's old Mobile Express Checkout library (MEP, com.paypal.android.MEP.PayPal),
// which no package registry serves. It takes the settings the app gives it and reaches no server.
package com.paypal.android.MEP;

import android.content.Context;

public class PayPal {

    private static PayPal _instance;

    private PayPal() {
    }

    /** Null until initWithAppID has run in this process. */
    public static PayPal getInstance() {
        return _instance;
    }

    public static PayPal initWithAppID(Context context, String appId, int server) {
        _instance = new PayPal();
        return _instance;
    }

    public void setLanguage(String language) {
    }

    public void setFeesPayer(int feesPayer) {
    }

    public void setShippingEnabled(boolean enabled) {
    }
}
