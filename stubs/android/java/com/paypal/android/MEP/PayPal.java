// Stand-in for PayPal's old Mobile Express Checkout library (MEP, com.paypal.android.MEP.PayPal),
// which no package registry serves. It keeps the settings the app gives it and reaches no server.
package com.paypal.android.MEP;

import android.content.Context;

public class PayPal {

    public static final int ENV_SANDBOX = 0;
    public static final int ENV_LIVE = 1;
    public static final int ENV_NONE = 2;

    public static final int FEEPAYER_SENDER = 0;
    public static final int FEEPAYER_PRIMARYRECEIVER = 1;
    public static final int FEEPAYER_EACHRECEIVER = 2;
    public static final int FEEPAYER_SECONDARYONLY = 3;

    private static PayPal _instance;

    private final String _appId;
    private final int _server;
    private String _language = "en_US";
    private int _feesPayer = FEEPAYER_SENDER;
    private boolean _shippingEnabled = true;

    private PayPal(String appId, int server) {
        _appId = appId;
        _server = server;
    }

    /** Null until initWithAppID has run in this process. */
    public static PayPal getInstance() {
        return _instance;
    }

    public static PayPal initWithAppID(Context context, String appId, int server) {
        _instance = new PayPal(appId, server);
        return _instance;
    }

    public String getAppID() {
        return _appId;
    }

    public int getServer() {
        return _server;
    }

    public void setLanguage(String language) {
        _language = language;
    }

    public String getLanguage() {
        return _language;
    }

    public void setFeesPayer(int feesPayer) {
        _feesPayer = feesPayer;
    }

    public int getFeesPayer() {
        return _feesPayer;
    }

    public void setShippingEnabled(boolean enabled) {
        _shippingEnabled = enabled;
    }

    public boolean getShippingEnabled() {
        return _shippingEnabled;
    }
}
