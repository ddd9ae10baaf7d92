// Stand-in for the old Play-services client interface (com.google.android.gms.common.
// GooglePlayServicesClient, removed from Play services long before the served 15.0.1), which
// LocationClient implements and TabScreenActivity's callbacks are typed by.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    void connect();

    void disconnect();
}
