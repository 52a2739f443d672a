/*
 * Serves single-position requests from the fused provider. Each request is added to a list and
 * gets a 60-second timeout on the main-looper handler, tagged with the request. Updates are
 * registered only when not already running. Each incoming location is saved, posted on the
 * EventBus, passed to the GeofenceManager and added as a sample to a snapshot of the pending
 * requests. A finished request is cancelled and then its callback gets its best sample. Cancelling
 * the last pending request removes the updates. Timeouts and a missing permission end the request
 * through fail, which calls onError.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Takes locations from the fused location provider while position requests are pending, posts each
 * as a LocationResult on the EventBus, hands each to the GeofenceManager, and completes each request
 * with its best sample.
 */
public class TSLocationManager implements LocationListener {
    /** The app may not read the location. */
    public static final int ERROR_PERMISSION_DENIED = 1;
    /** No location arrived in time. */
    public static final int ERROR_TIMEOUT = 408;

    /**
     * Three samples for a motion-change position. At the one-second interval asked for, that takes
     * about three seconds.
     */
    private static final int MOTION_CHANGE_SAMPLES = 3;
    private static final long UPDATE_INTERVAL_MS = 1000;
    private static final long TIMEOUT_MS = 60000;

    private final GoogleApiClient apiClient;
    private final GeofenceManager geofenceManager;
    /**
     * Runs the timeout runnables on the main thread. Each is posted with its request as the token,
     * so cancelRequest can remove it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own lock, separate from the object monitor that guards updating.
     */
    private final List<SingleLocationRequest> requests = new ArrayList<>();
    private boolean updating = false;
    /**
     * Set by every update, without any filter. Null before the first update.
     */
    private Location lastGoodLocation = null;

    public TSLocationManager(GoogleApiClient apiClient, GeofenceManager geofenceManager) {
        this.apiClient = apiClient;
        this.geofenceManager = geofenceManager;
    }

    public SingleLocationRequest getCurrentPosition(int samples) {
        // No callback: a finished request only ends, and its result can be read through getBest on
        // the returned object. A sample count below 1 becomes 1.
        return request(new SingleLocationRequest(samples, null));
    }

    public SingleLocationRequest getMotionChangePosition(TSLocationCallback callback) {
        return request(new SingleLocationRequest(MOTION_CHANGE_SAMPLES, callback));
    }

    public void cancelRequest(SingleLocationRequest request) {
        // Removes this request's pending timeout. Cancelling a request that is not in the list
        // does nothing to the list but still stops updates if the list is empty.
        handler.removeCallbacksAndMessages(request);
        boolean idle;
        synchronized (requests) {
            requests.remove(request);
            idle = requests.isEmpty();
        }
        if (idle) {
            stopUpdatingLocation();
        }
    }

    public synchronized void stopUpdatingLocation() {
        // Synchronized with startUpdatingLocation, so the flag and the registration change
        // together.
        if (updating) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            updating = false;
        }
    }

    public Location getLastGoodLocation() {
        return lastGoodLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastGoodLocation = location;
        EventBus.getDefault().post(LocationResult.create(Collections.singletonList(location)));
        // The second argument is true when Settings says the device is not moving.
        geofenceManager.onLocationUpdate(location, !Settings.getIsMoving());

        List<SingleLocationRequest> pending;
        synchronized (requests) {
            // A snapshot, so cancelRequest can remove entries during the loop. Requests added by
            // callbacks in this loop get no sample from this update.
            pending = new ArrayList<>(requests);
        }
        for (SingleLocationRequest request : pending) {
            // For example, a motion-change request returns true on its third sample. Its best
            // sample is the one with the lowest accuracy value; on a tie the later sample wins.
            if (request.addSample(location)) {
                // Cancelled before the callback, so the timeout can no longer fire. A callback
                // that starts a new request registers updates again if they were stopped.
                cancelRequest(request);
                if (request.getCallback() != null) {
                    request.getCallback().onLocation(new TSLocation(request.getBest()));
                }
            }
        }
    }

    private SingleLocationRequest request(final SingleLocationRequest request) {
        synchronized (requests) {
            // Added before the updates start and before the timeout is posted, so a failure below
            // finds the request in the list and cancels it.
            requests.add(request);
        }
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                fail(request, ERROR_TIMEOUT);
            }
        }, request, SystemClock.uptimeMillis() + TIMEOUT_MS);
        try {
            startUpdatingLocation();
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            fail(request, ERROR_PERMISSION_DENIED);
        }
        return request;
    }

    private synchronized void startUpdatingLocation() {
        // Only the first pending request registers the listener; later requests share the same
        // updates.
        if (!updating) {
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(UPDATE_INTERVAL_MS);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            updating = true;
        }
    }

    private void fail(SingleLocationRequest request, int error) {
        // Cancelled first so the timeout and the updates are cleaned up before the callback runs.
        cancelRequest(request);
        if (request.getCallback() != null) {
            request.getCallback().onError(error);
        }
    }
}
