// Stand-in for the old fused-location client (com.google.android.gms.location.LocationClient,
// removed from Play services long before the served 15.0.1). It hands on to the platform
// LocationManager: the last position is the newest one a provider knows, and updates come from
// every enabled provider, so a position given to this host's LocationManager arrives.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

    private final LocationManager _manager;
    private final ConnectionCallbacks _callbacks;
    private final Map<LocationListener, android.location.LocationListener> _listeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean _connected;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        _manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        _callbacks = callbacks;
    }

    /** Connects at once; onConnected follows on the main thread. */
    @Override
    public void connect() {
        _connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_connected && _callbacks != null)
                    _callbacks.onConnected(null);
            }
        });
    }

    @Override
    public void disconnect() {
        for (LocationListener listener : _listeners.keySet().toArray(new LocationListener[0]))
            removeLocationUpdates(listener);
        _connected = false;
        if (_callbacks != null)
            _callbacks.onDisconnected();
    }

    /** The newest last-known position of the enabled providers, or null. */
    public Location getLastLocation() {
        Location best = null;
        for (String provider : EnabledProviders()) {
            try {
                Location l = _manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime()))
                    best = l;
            } catch (SecurityException e) {
                // no permission for this provider
            }
        }
        return best;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        requestLocationUpdates(request, listener, Looper.getMainLooper());
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener, Looper looper) {
        removeLocationUpdates(listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        _listeners.put(listener, platformListener);
        long interval = request == null ? 0 : request.getInterval();
        float distance = request == null ? 0 : request.getSmallestDisplacement();
        for (String provider : EnabledProviders()) {
            try {
                _manager.requestLocationUpdates(provider, interval, distance, platformListener, looper);
            } catch (SecurityException e) {
                // no permission for this provider
            }
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platformListener = _listeners.remove(listener);
        if (platformListener != null)
            _manager.removeUpdates(platformListener);
    }

    /** Enabled providers; the passive one only when there is no other. */
    private List<String> EnabledProviders() {
        List<String> providers = _manager.getProviders(true);
        if (providers.size() > 1)
            providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }
}
