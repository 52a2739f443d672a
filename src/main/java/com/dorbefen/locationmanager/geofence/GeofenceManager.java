/*
 * Keeps a limited set of nearby stored geofences registered with the Play Services geofencing API,
 * and picks them again as the device moves. Callers add or remove geofences through the DAO. Each
 * change schedules a debounced refresh that recounts stored geofences on a background task and
 * evaluates the last known location again. evaluate() queries the closest geofences within the
 * proximity radius, unregisters monitored ids that are no longer among them, and registers the
 * rest with one PendingIntent aimed at GeofenceService. It reports additions and removals to
 * callbacks and as a broadcast. start() must come first, since evaluate() returns early while
 * inactive.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofencesChangeCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton obtained through getInstance; destroy() clears it, so the next
 * getInstance builds a fresh manager.
 */
public class GeofenceManager {
    private static String callbackKey = TSGeofence.e(TSGeofence.b(""));
    private static GeofenceManager instance = null;

    /**
     * Result cap passed to the proximity query in evaluate().
     */
    private static int maxResults = 100;
    /**
     * Base unit in milliseconds: minUpdateInterval is 30 times this (30000 ms) and refreshDelay is
     * a quarter of it (250 ms).
     */
    private static long defaultInterval = 1000L;
    /**
     * Identifiers currently registered with the geofencing API; every read and write is
     * synchronized on the list itself.
     */
    private List<String> monitoredIds;
    private ArrayList<String> pendingIds = new ArrayList<>();
    private String pendingId;
    private boolean active;

    /**
     * False until an evaluation finishes after start() or forceRefresh(); while false, the next
     * evaluation reports every nearby geofence rather than only new ones.
     */
    private boolean evaluated;

    private Handler handler;
    private Runnable refreshRunnable;
    private long refreshDelay;   // <-- Add a 1/4 second debounce to refresh events.

    private List<TSGeofencesChangeCallback> callbacks = new ArrayList<>();

    /**
     * Creates the singleton lazily, holding the application context rather than the caller's;
     * later calls ignore their arguments and return the existing instance.
     */
    public static GeofenceManager getInstance(Context context, GoogleApiClient apiClient) {
        if (instance == null) {
            instance = new GeofenceManager(context.getApplicationContext(), apiClient);
        }
        return instance;
    }

    /**
     * Location-filtering
     */
    private int geofenceCount;
    /**
     * Most recent location seen, kept even while inactive so that refresh() can evaluate it later.
     */
    private Location lastLocation;
    /**
     * Time of the last evaluated fix; null makes the next onLocationUpdate force an evaluation.
     */
    private Long lastLocationTime;
    private long minUpdateInterval;
    /**
     * Inside flag from the previous onLocationUpdate, used to detect a state flip.
     */
    private boolean lastInside;

    /** Android plumbing */
    private Context context;
    private GoogleApiClient apiClient;
    /**
     * One PendingIntent shared by every registration request; stopMonitoring removes geofences
     * through it only when it is non-null.
     */
    private PendingIntent geofencePendingIntent;

    public GeofenceManager(Context context, GoogleApiClient apiClient) {
        this.context        = context;
        this.apiClient      = apiClient;
        handler             = new Handler();

        minUpdateInterval   = defaultInterval * 30;
        refreshDelay        = defaultInterval / 4;  // <-- How long to wait for additional geofence create/destroys.

        // State
        lastInside      = false;
        active          = false;
        evaluated       = false;

        // Grab count of stored geofences.
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // Cached count; onLocationUpdate skips evaluation while it is zero, and RefreshRunnable
        // recounts after DAO changes.
        geofenceCount   = dao.count();

        /** geofences monitored with Geofencing API */
        monitoredIds = new ArrayList<>();

        // Subscribes to ConfigChangeEvent; the isRegistered check prevents EventBus from rejecting
        // a second registration of the same object.
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Runs on an EventBus background thread and refreshes from the last known location only when
     * the checked setting changed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (!Settings.changed(TSGeofence.e(TSGeofence.b("")))) { return; }

        refresh();
    }

    /**
     * Clearing monitoredIds and evaluated makes the next evaluation register and report all nearby
     * geofences; start() does not evaluate by itself.
     */
    public void start() {
        active = true;
        evaluated = false;
        synchronized (monitoredIds) {
            monitoredIds.clear();
        }
    }

    /**
     * Resetting the location history makes the first update after a restart force an evaluation;
     * stopMonitoring then notifies listeners with an empty event.
     */
    public void stop() {
        active = false;
        lastLocation = null;
        lastLocationTime = null;
        stopMonitoring();
    }

    /**
     * The forced refresh gives the new listener a full report of nearby geofences, provided a last
     * location exists.
     */
    public void addCallback(TSGeofencesChangeCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
        forceRefresh();
    }

    /**
     * Works only when key matches the single key this class recognises, compared
     * case-insensitively; returns null for any other key or an unknown callback, otherwise the
     * boxed result of List.remove.
     */
    public Object removeCallback(String key, Object callback) {
        List list = (TSGeofence.e(TSGeofence.b("")).equalsIgnoreCase(key)) ? callbacks : null;
        if (list == null) {
            return null;
        }

        synchronized(list) {
            if (!list.contains(callback)) {
                return null;
            }
            return list.remove(callback);
        }
    }

    public void clearCallbacks() {
        synchronized (callbacks) {
            callbacks.clear();
        }
    }

    /**
     * Stores one geofence; on failure the DAO's errors are joined with no separator into the
     * failure message.
     */
    public void addGeofence(JSONObject params, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        scheduleRefresh();
        boolean success = dao.create(params);
        if (success) {
            synchronized(monitoredIds) {
                try {
                    // If a geofence with the same identifier is already monitored, stop monitoring it so it gets re-added.
                    String identifier = params.getString(TSGeofence.e(TSGeofence.b("")));
                    // Unregistering also drops the id from monitoredIds, so the next evaluate()
                    // treats it as new and registers the new definition.
                    if (monitoredIds.contains(identifier)) {
                        List<String> ids = new ArrayList<>();
                        ids.add(identifier);
                        removeMonitored(ids);
                    }
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
            callback.onSuccess();
        } else {
            StringBuffer sb = new StringBuffer();
            for (String err : dao.getErrors()) {
                sb.append(err);
            }
            callback.onFailure(sb.toString());
        }
    }

    /**
     * An empty array fails at once, without touching the DAO or scheduling a refresh; success
     * needs only a positive count from dao.create, so 3 created out of 5 still reports success.
     */
    public void addGeofences(JSONArray params, TSCallback callback) {
        if (params.length() == 0) {
            callback.onFailure(TSGeofence.e(TSGeofence.b("")));
            return;
        }
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        long created = dao.create(params);
        if (created > 0) {
            try {
                // Ids are collected under the lock and unregistered after it is released;
                // removeMonitored takes the same lock again.
                List<String> removeIds = new ArrayList<>();
                synchronized(monitoredIds) {
                    for (int i=0;i<params.length();i++) {
                        String identifier = params.getJSONObject(i).getString(TSGeofence.e(TSGeofence.b("")));
                        if (monitoredIds.contains(identifier)) {
                            removeIds.add(identifier);
                        }
                    }
                }
                removeMonitored(removeIds);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            callback.onSuccess();
        } else {
            callback.onFailure(TSGeofence.e(TSGeofence.b("")));
        }
        scheduleRefresh();
    }

    /**
     * Deletes from storage only; the geofence stops being monitored when the scheduled refresh no
     * longer finds it in the nearby query and unregisters it.
     */
    public void removeGeofence(String identifier, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        boolean success = dao.destroy(identifier);
        if (success) {
            callback.onSuccess();
        } else {
            callback.onFailure(TSGeofence.e(TSGeofence.b("")) + identifier + TSGeofence.e(TSGeofence.b("")));
        }
        scheduleRefresh();
    }

    public void removeGeofences(List<String> params, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list means every stored geofence is deleted.
        if (params.size() == 0) {
            dao.destroyAll();
            callback.onSuccess();
        } else {
            try {
                // Results of individual destroy calls are ignored; only an exception makes the
                // call fail.
                for(String identifier : params) {
                    dao.destroy(identifier);
                }
                callback.onSuccess();
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                callback.onFailure(e.getMessage());
            }
        }
        scheduleRefresh();
    }

    /**
     * Location Filtering for geofences.
     */
    public void onLocationUpdate(Location location, boolean inside) {
        // While inactive or with no stored geofences, only the location is kept. Otherwise
        // evaluation happens when the inside flag flips or when minUpdateInterval has passed since
        // the last evaluated fix. For example, fixes at t=0, 20000 and 30000 with no flip evaluate
        // at 0 and 30000 only.
        if (!active || geofenceCount == 0) {
            lastLocation = location;
            return;
        }
        boolean didChangeState = inside != lastInside;
        boolean forceUpdate =  lastLocationTime == null || (location.getTime() - lastLocationTime) >= minUpdateInterval;
        lastInside = inside;
        if (forceUpdate || didChangeState) {
            evaluate(location);
        } else if (lastLocation == null) {
            lastLocation = location;
            evaluate(location);
        }
        lastLocation = location;
    }

    /**
     * Clearing evaluated makes this evaluation report all nearby geofences again.
     */
    public void forceRefresh() {
        evaluated = false;
        refresh();
    }

    /**
     * Does nothing until some location has been seen.
     */
    public void refresh() {
        if (lastLocation != null) {
            evaluate(lastLocation);
        }
    }

    /**
     * Compares the nearby set with monitoredIds. Monitored ids missing from the query are
     * unregistered, matched ones are dropped from allGeofences, and what remains is registered as
     * new. Example: monitored {A,B} and nearby {B,C} removes A, keeps B and registers C. The event
     * lists C (or B and C on a first evaluation) as added and A as removed.
     */
    private void evaluate(Location location) {
        if (!active) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.e(TSGeofence.b(""))));
            return;
        }
        if (location == null) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.e(TSGeofence.b(""))));
            return;
        }
        /**
         * Select the closest geofences (up to maxResults) within geofenceProximityRadius.
         */
        lastLocationTime = location.getTime();
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // allGeofences starts as the full query result and is trimmed below until it holds only
        // geofences that are not yet monitored.
        List<TSGeofence> allGeofences = dao.allWithinRadius(Settings.getGeofenceProximityRadius(), location.getLatitude(), location.getLongitude(), maxResults);
        // Index the nearby geofences by identifier.
        List<String> removeIds  = new ArrayList<>();    // <-- monitored geofences no longer in "closest" list need to be removed.
        HashMap<String, TSGeofence> results = new HashMap<>();
        for (TSGeofence geofence : allGeofences) {
            results.put(geofence.identifier, geofence);
        }
        // We only use "runtime" geofence list to build the geofence-change event.
        List<TSGeofence> runtimeGeofences = new ArrayList<>();
        if (!evaluated) {
            // On first evaluation, report all nearby geofences.
            for (TSGeofence geofence : allGeofences) {
                runtimeGeofences.add(geofence);
            }
        }
        StringBuffer rsb = new StringBuffer();
        rsb.append(TSLog.header(TSGeofence.e(TSGeofence.b("")) + allGeofences.size() + TSGeofence.e(TSGeofence.b("")) + geofenceCount + TSGeofence.e(TSGeofence.b("")) + Settings.getGeofenceProximityRadius() + TSGeofence.e(TSGeofence.b(""))));

        synchronized (monitoredIds) {
            for (String identifier : monitoredIds) {
                if (results.containsKey(identifier)) {
                    // The same object taken from the map is removed, so this matches even with
                    // default equality.
                    allGeofences.remove(results.get(identifier));
                    rsb.append(TSLog.boxRow(TSGeofence.e(TSGeofence.b("")) + identifier));
                } else {
                    removeIds.add(identifier);
                }
            }
        }
        if (removeIds.size() > 0) {
            removeMonitored(removeIds);
        }

        if (allGeofences.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // INITIAL_TRIGGER_ENTER makes the API fire an enter at once for a fence the device is
            // already inside; 0 requests no initial trigger.
            if (Settings.getGeofenceInitialTriggerEntry()) {
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            } else {
                builder.setInitialTrigger(0);
            }
            for (TSGeofence geofence : allGeofences) {
                // On a first evaluation these are already in runtimeGeofences, and this check
                // keeps them from appearing twice.
                if (!runtimeGeofences.contains(geofence)) {
                    runtimeGeofences.add(geofence);
                }
                synchronized(monitoredIds) {
                    monitoredIds.add(geofence.identifier);
                }
                rsb.append(TSLog.boxRow(TSGeofence.e(TSGeofence.b("")) + geofence.identifier));
                builder.addGeofence(geofence.build());
            }
            GeofencingRequest request = builder.build();
            Intent intent = new Intent(context, GeofenceService.class);

            // Update the existing PendingIntent if there is one.
            geofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Registration needs location permission; a SecurityException is logged, and the ids
            // stay recorded in monitoredIds.
            try {
                LocationServices.GeofencingApi.addGeofences(apiClient, request, geofencePendingIntent);
            } catch (SecurityException e) {
                TSLog.logger.error(TSLog.error(TSGeofence.e(TSGeofence.b("")) + e.getMessage()), e);
            }
        }
        rsb.append(TSGeofence.e(TSGeofence.b("")));
        TSLog.logger.debug(rsb.toString());
        // Set even when nothing was registered, so later evaluations report only changes.
        evaluated = true;

        // Skips notifying when nothing changed, except when no geofences are stored at all, in
        // which case an empty event still goes out.
        if (((removeIds.size() + runtimeGeofences.size()) == 0) && geofenceCount > 0) {
            return;
        }
        notifyChange(new GeofencesChangeEvent(runtimeGeofences, removeIds));
    }

    /**
     * Removal through the PendingIntent covers every id registered with it, but happens only when
     * the client is connected; listeners get an empty event in every case.
     */
    private void stopMonitoring() {
        synchronized (monitoredIds) {
            monitoredIds.clear();
        }
        if ((geofencePendingIntent != null) && (apiClient != null) && apiClient.isConnected()) {
            TSLog.logger.debug(TSLog.off(TSGeofence.e(TSGeofence.b(""))));
            LocationServices.GeofencingApi.removeGeofences(apiClient, geofencePendingIntent);
            geofencePendingIntent = null;
        }
        notifyChange(new GeofencesChangeEvent());
    }

    /**
     * Empty lists are skipped; the ids are unregistered by request id.
     */
    private void removeMonitored(List<String> identifiers) {
        if (identifiers.size() > 0) {
            synchronized (monitoredIds) {
                monitoredIds.removeAll(identifiers);
            }
            LocationServices.GeofencingApi.removeGeofences(apiClient, identifiers);
        }
    }

    /**
     * Listeners run synchronously while the callbacks lock is held; then the same event goes out
     * as a broadcast carrying its JSON, and a JSON failure only logs and skips the broadcast.
     */
    private void notifyChange(GeofencesChangeEvent event) {
        synchronized (callbacks) {
            if (!callbacks.isEmpty()) {
                for (TSGeofencesChangeCallback callback : callbacks) {
                    callback.onGeofencesChange(event);
                }
            }
        }

        // Notify via a 'broadcast' event.
        Intent intent = new Intent();
        String action = BackgroundGeolocation.getBroadcastAction(TSGeofence.e(TSGeofence.b("")));
        intent.setAction(action);
        try {
            intent.putExtra(TSGeofence.e(TSGeofence.b("")), event.toJson().toString());
            context.sendBroadcast(intent);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(TSGeofence.e(TSGeofence.b("")) + action + TSGeofence.e(TSGeofence.b("")) + e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Debounce: each call cancels the pending run and restarts the 250 ms wait, so a burst of adds
     * and removes yields a single refresh.
     */
    private void scheduleRefresh() {
        if (refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        } else {
            refreshRunnable = new RefreshRunnable();
        }
        handler.postDelayed(refreshRunnable, refreshDelay);
    }

    private void doNothing() {}

    /**
     * Clears refreshRunnable so that the next scheduleRefresh creates a new one, then recounts and
     * evaluates again on an AsyncTask, away from the Handler's thread.
     */
    private class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            // Clear the pending refresh.
            if (refreshRunnable != null) {
                handler.removeCallbacks(refreshRunnable);
                refreshRunnable = null;
            }
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    GeofenceDAO dao = GeofenceDAO.getInstance(context);
                    geofenceCount = dao.count();
                    // Re-evaluate the last location.
                    if (active && (lastLocation != null)) {
                        evaluate(lastLocation);
                    }
                    return null;
                }
            };
            task.execute();
        }
    }

    /**
     * Also clears the singleton so that getInstance builds a new manager, and unsubscribes from
     * EventBus.
     */
    public void destroy() {
        stop();
        apiClient = null;
        instance = null;

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }
}
