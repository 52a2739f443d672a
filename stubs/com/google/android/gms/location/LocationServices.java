// Stand-in for Google Play Services (a device service, not served by any registry): the fused
// location provider, handing on to android.location.LocationManager, and the geofencing API,
// recording which geofences the device is asked to watch.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener relay = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            // The fused provider blends sources, but here one platform provider serves: GPS for
            // PRIORITY_HIGH_ACCURACY and network for any other priority.
            String provider = (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            locationManager(client).requestLocationUpdates(provider, request.getInterval(), 0, relay, Looper.getMainLooper());
            synchronized (listeners) {
                listeners.put(listener, relay);
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener relay;
            synchronized (listeners) {
                relay = listeners.remove(listener);
            }
            if (relay != null) {
                locationManager(client).removeUpdates(relay);
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public static final class GeofencingApi {
        private final Map<String, Geofence> monitored = new LinkedHashMap<>();
        private PendingIntent pendingIntent;

        public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
            for (Geofence geofence : request.getGeofences()) {
                monitored.put(geofence.getRequestId(), geofence);
            }
            // Only the last PendingIntent is kept, so removing by an earlier one removes nothing,
            // whereas Play Services removes each intent's own geofences.
            pendingIntent = intent;
        }

        public synchronized void removeGeofences(GoogleApiClient client, PendingIntent intent) {
            if (intent != null && intent.equals(pendingIntent)) {
                monitored.clear();
                pendingIntent = null;
            }
        }

        public synchronized void removeGeofences(GoogleApiClient client, List<String> requestIds) {
            monitored.keySet().removeAll(requestIds);
        }

        /** The request ids of the geofences the device is watching now. */
        public synchronized List<String> getMonitoredIds() {
            return new ArrayList<>(monitored.keySet());
        }
    }
}
