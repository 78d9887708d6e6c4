// Stand-in: Google Play services FusedLocationProviderApi. No fused provider exists on this
// host, so requests are handed on to the platform LocationManager: each enabled provider among
// GPS and network is asked for updates at the request's interval, delivered on the main looper
// through one platform listener per Play services listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
    };

    private final Map<LocationListener, android.location.LocationListener> platformListeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    /** A repeated request for the same listener replaces the earlier one. */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager manager = locationManager(client);
        android.location.LocationListener platformListener = platformListeners.get(listener);
        if (platformListener == null) {
            platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            platformListeners.put(listener, platformListener);
        } else {
            manager.removeUpdates(platformListener);
        }
        for (String provider : PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                // Only the interval is passed on, and updates always arrive on the main looper,
                // whereas the fused provider also applies priority and fastest interval and calls
                // back on the requesting thread's looper.
                manager.requestLocationUpdates(provider, request.getInterval(), 0f,
                        platformListener, Looper.getMainLooper());
            }
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = platformListeners.remove(listener);
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        Context context = client.getContext().getApplicationContext();
        if (context == null) {
            context = client.getContext();
        }
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
