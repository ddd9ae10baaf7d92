// Stand-in for Google Cloud Messaging's client (com.google.android.gms.gcm.GoogleCloudMessaging),
// which no served Play-services version holds. There is no Google server here: register() fails
// with IOException("SERVICE_NOT_AVAILABLE"), as the real one does when it cannot reach the service.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static GoogleCloudMessaging _instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (_instance == null)
            _instance = new GoogleCloudMessaging();
        return _instance;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }
}
