// Stand-in for the fused location provider's entry point (com.google.android.gms.location.LocationServices
// of the served Play services 15.0.1, whose client binds to the Google Play services app, which is not on
// this host). 15.0.1's own GoogleApiClient stays: API's client needs no Play services and connects at
// once, and FusedLocationApi hands on to the platform LocationManager through the stand-in LocationClient,
// so a position given to this host's LocationManager arrives. It holds only the members the app uses.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public class LocationServices {

    private static final Api.ClientKey<PlatformClient> CLIENT_KEY = new Api.ClientKey<PlatformClient>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API",
            new Api.AbstractClientBuilder<PlatformClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlatformClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new PlatformClient(context, looper, callbacks);
                }
            }, CLIENT_KEY);

    /**
     * The real FusedLocationApi works through the Google Play services app. Here getLastLocation
     * and the three listener calls go to the platform LocationManager through LocationClient, and
     * every other call throws UnsupportedOperationException where the real one gives a result.
     */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        public Location getLastLocation(GoogleApiClient client) {
            return Platform(client).getLastLocation();
        }

        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            Platform(client).requestLocationUpdates(request, listener);
            // The result is always an already-completed success, even when LocationClient skipped
            // every provider for lack of permission, unlike the real call, whose status comes back
            // from the service.
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
            Platform(client).requestLocationUpdates(request, listener, looper);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Platform(client).removeLocationUpdates(listener);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        public LocationAvailability getLocationAvailability(GoogleApiClient client) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationCallback callback, Looper looper) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        public PendingResult<Status> setMockMode(GoogleApiClient client, boolean mockMode) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        public PendingResult<Status> setMockLocation(GoogleApiClient client, Location mockLocation) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        public PendingResult<Status> flushLocations(GoogleApiClient client) {
            throw new UnsupportedOperationException("not in the stand-in");
        }
    };

    private LocationServices() {
    }

    private static LocationClient Platform(GoogleApiClient client) {
        return client.getClient(CLIENT_KEY)._platform;
    }

    /** API's client: reports itself bound and connected on the client's looper, with no service to bind. */
    static class PlatformClient implements Api.Client {
        final LocationClient _platform;
        private final Handler _handler;
        private final GoogleApiClient.ConnectionCallbacks _callbacks;
        private boolean _connected;

        PlatformClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            // The application's LocationManager: the position is the device's, whatever screen asks.
            _platform = new LocationClient(context.getApplicationContext(), null, null);
            _handler = new Handler(looper);
            _callbacks = callbacks;
        }

        /**
         * No service is bound, unlike the real client, which binds to the Google Play services
         * app. Success and onConnected are posted to the client's looper.
         */
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            _handler.post(new Runnable() {
                public void run() {
                    _connected = true;
                    progress.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                    _callbacks.onConnected(null);
                }
            });
        }

        public void disconnect() {
            _platform.disconnect();
            _connected = false;
        }

        public boolean isConnected() {
            return _connected;
        }

        public boolean isConnecting() {
            return false;
        }

        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        public boolean requiresSignIn() {
            return false;
        }

        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        public boolean requiresGooglePlayServices() {
            return false;
        }

        public boolean providesSignIn() {
            return false;
        }

        public Intent getSignInIntent() {
            return null;
        }

        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        public IBinder getServiceBrokerBinder() {
            return null;
        }

        public String getEndpointPackageName() {
            return "";
        }

        public int getMinApkVersion() {
            return 0;
        }

        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
