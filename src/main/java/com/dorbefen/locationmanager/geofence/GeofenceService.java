/*
 * Handles geofence transitions delivered through the PendingIntent registered by GeofenceManager,
 * one intent at a time on the IntentService worker thread. Error events are logged and dropped.
 * Otherwise the transition and the triggering ids are logged, and the triggering location gets
 * extras, including battery level and charging state. The GeofencingEvent is then posted on the
 * default EventBus.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

public class GeofenceService extends IntentService {
    private static final String TAG = TSGeofence.e(TSGeofence.b(""));

    public GeofenceService() {
        super(TSGeofence.e(TSGeofence.b("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An error event carries no transition data, so only its code is logged.
        if(event.hasError()) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.e(TSGeofence.b("")) + event.getErrorCode()));
            return;
        }

        String transition = TSGeofence.e(TSGeofence.b(""));
        // Maps the transition constant to a log label; any other value keeps the default label.
        switch(event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transition = TSGeofence.e(TSGeofence.b(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transition = TSGeofence.e(TSGeofence.b(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                transition = TSGeofence.e(TSGeofence.b(""));
        }
        StringBuffer rsb = new StringBuffer();
        rsb.append(TSLog.header(TSGeofence.e(TSGeofence.b("")) + transition));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            rsb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        rsb.append(TSGeofence.e(TSGeofence.b("")));
        TSLog.logger.info(rsb.toString());

        Location location = event.getTriggeringLocation();
        // Existing extras are kept and extended; a new Bundle is used when the location has none.
        Bundle bundle = location.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString(TSGeofence.e(TSGeofence.b("")), TSGeofence.e(TSGeofence.b("")));
        /**
         * Attach battery details:
         */
        Intent batteryIntent = registerReceiver(null, new IntentFilter(TSGeofence.e(TSGeofence.b(""))));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(TSGeofence.e(TSGeofence.b("")), -1);
            int scale = batteryIntent.getIntExtra(TSGeofence.e(TSGeofence.b("")), -1);
            // Fraction of full charge, for example level 45 of scale 100 gives 0.45.
            float batteryPct = ((float) level / scale);
            bundle.putFloat(TSGeofence.e(TSGeofence.b("")), batteryPct);
            int status = batteryIntent.getIntExtra(TSGeofence.e(TSGeofence.b("")), -1);
            // A full battery also counts as charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            bundle.putBoolean(TSGeofence.e(TSGeofence.b("")), isCharging);
        }
        location.setExtras(bundle);
        // Only the three known transitions are posted; any other value is logged but not
        // forwarded.
        switch(event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                EventBus.getDefault().post(event);
                break;
        }
    }
}
