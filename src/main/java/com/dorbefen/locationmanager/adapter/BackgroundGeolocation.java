/*
 * Runs the library inside the host app as one process-wide instance, built from the application
 * context on the first getInstance call. The constructor checks the settings, sets up logging,
 * watches the host's activities and the location providers, and starts connecting the Play
 * Services client. It reports through the EventBus: GooglePlayServicesConnectedEvent on
 * connection, LocationProviderChangeEvent on provider changes, and ActivityDestroyed when the last
 * activity goes. The location manager and the activity-update PendingIntent are made on first use.
 * onDestroyService undoes all of this and clears the instance, but the static location store is
 * kept.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.tslocationmanager.BuildInfo;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;

import org.greenrobot.eventbus.EventBus;

/**
 * The library's entry point inside the host app: it owns the Play Services client, the location
 * and geofence managers and the location store, and tells the service about the host's activities
 * and the location providers.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks, Application.ActivityLifecycleCallbacks {
    /**
     * Passed to Play Services as the wished-for time between activity-recognition results: 10
     * seconds.
     */
    private static final long ACTIVITY_RECOGNITION_INTERVAL_MS = 10000;

    /**
     * Cleared by onDestroyService, so the next getInstance builds a fresh object. locationDAO is
     * never cleared here.
     */
    private static BackgroundGeolocation instance = null;
    private static SQLiteLocationDAO locationDAO = null;

    private final Context context;
    private final GoogleApiClient googleApiClient;
    private TSLocationManager locationManager = null;
    private PendingIntent activityUpdatesIntent = null;
    /**
     * Activities created minus activities destroyed since the lifecycle callbacks were registered.
     * onActivityDestroyed never lets it go below 0.
     */
    private int liveActivities = 0;

    private final BroadcastReceiver providerChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // True when either the GPS or the network provider is on, so the event says false only
            // when both are off.
            boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            EventBus.getDefault().post(new LocationProviderChangeEvent(enabled));
        }
    };

    /** Posted when the host's last activity is destroyed. */
    public static class ActivityDestroyed {
    }

    /** Asks the service to change the motion state; the callback hears whether it worked. */
    public static class ChangePaceTask {
        private final boolean moving;
        private final TSCallback callback;

        public ChangePaceTask(boolean isMoving, TSCallback callback) {
            this.moving = isMoving;
            this.callback = callback;
        }

        public boolean isMoving() {
            return moving;
        }

        public TSCallback getCallback() {
            return callback;
        }
    }

    /**
     * Only the first call builds the object. Later calls return it whatever context and intent
     * they pass. Synchronized on the class, the same lock onDestroyService takes to clear it.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext(), intent);
        }
        return instance;
    }

    private BackgroundGeolocation(Context context, Intent intent) {
        this.context = context;
        Settings.isValid(context);
        TSLog.init(context);

        // Lifecycle callbacks can only be registered on an Application. Through getInstance the
        // context is the application context, but if it is not an Application, liveActivities
        // stays 0.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
        context.registerReceiver(providerChangeReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .build();
        // Connecting is asynchronous. Play Services calls that need a connected client can fail
        // until onConnected has posted its event.
        googleApiClient.connect();
    }

    /**
     * Separate from the instance, with its own lazy creation under the class lock. It survives
     * onDestroyService.
     */
    public static synchronized SQLiteLocationDAO getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new SQLiteLocationDAO(context.getApplicationContext());
        }
        return locationDAO;
    }

    /**
     * For example, getBroadcastAction("motionchange") gives BuildInfo.PACKAGE_NAME followed by
     * ".event.motionchange".
     */
    public static String getBroadcastAction(String action) {
        return BuildInfo.PACKAGE_NAME + ".event." + action;
    }

    public static void debugTone(int tone) {
        // Plays only in debug mode: a one-second tone on the notification stream at full volume.
        if (Settings.getDebug()) {
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(tone, 1000);
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public GeofenceManager getGeofenceManager() {
        // Fetched from GeofenceManager.getInstance with this context and client on every call, not
        // cached in a field.
        return GeofenceManager.getInstance(context, googleApiClient);
    }

    public synchronized TSLocationManager getLocationManager() {
        // Built on the first call. The method is synchronized, so concurrent first calls still
        // build only one. It shares the client and the geofence manager with this object.
        if (locationManager == null) {
            locationManager = new TSLocationManager(googleApiClient, getGeofenceManager());
        }
        return locationManager;
    }

    public void requestActivityUpdates() {
        // The PendingIntent is made once and reused, so later calls re-register the same target.
        // FLAG_MUTABLE is there because Play Services writes the recognition result into the
        // intent, which LocationService then reads and posts on the EventBus.
        if (activityUpdatesIntent == null) {
            Intent intent = new Intent(context, LocationService.class);
            activityUpdatesIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, ACTIVITY_RECOGNITION_INTERVAL_MS, activityUpdatesIntent);
    }

    public boolean isMainActivityActive() {
        // True while at least one host activity has been created and not yet destroyed.
        return liveActivities > 0;
    }

    /**
     * The service is going away: undoes what this started and forgets the instance.
     */
    public void onDestroyService() {
        // Activity updates are removed before the client is disconnected at the end, since removal
        // goes through the client.
        if (activityUpdatesIntent != null) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityUpdatesIntent);
            activityUpdatesIntent = null;
        }
        if (locationManager != null) {
            locationManager.stopUpdatingLocation();
        }
        getGeofenceManager().destroy();
        googleApiClient.disconnect();
        context.unregisterReceiver(providerChangeReceiver);
        if (context instanceof Application) {
            ((Application) context).unregisterActivityLifecycleCallbacks(this);
        }
        // Same lock as getInstance, so a concurrent getInstance either returns this object before
        // the reset or builds a new one after it.
        synchronized (BackgroundGeolocation.class) {
            instance = null;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Listeners can start Play Services requests once this event arrives.
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        liveActivities++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        liveActivities--;
        // The clamp covers activities created before registration. For example, the count is 0,
        // one such activity is destroyed, the count drops to -1, is reset to 0, and
        // ActivityDestroyed is posted.
        if (liveActivities <= 0) {
            liveActivities = 0;
            EventBus.getDefault().post(new ActivityDestroyed());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
