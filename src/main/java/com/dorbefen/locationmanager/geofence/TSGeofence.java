/*
 * Holds one geofence as final fields and turns it into either a Play Services Geofence for
 * monitoring or JSON. toJson uses the same keys that GeofenceDAO's toContentValues reads, so its
 * output can be passed back into GeofenceDAO.create.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored geofence: its identifier, its circular region and the transitions it reports.
 */
public class TSGeofence {
    public final String identifier;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final boolean notifyOnEntry;
    public final boolean notifyOnExit;
    public final boolean notifyOnDwell;
    public final int loiteringDelay;

    public TSGeofence(String identifier, double latitude, double longitude, float radius, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;
    }

    public Geofence build() {
        // A bitmask of the enabled transitions. For example, entry and exit on with dwell off
        // gives GEOFENCE_TRANSITION_ENTER | GEOFENCE_TRANSITION_EXIT.
        int transitions = 0;
        if (notifyOnEntry) { transitions |= Geofence.GEOFENCE_TRANSITION_ENTER; }
        if (notifyOnExit)  { transitions |= Geofence.GEOFENCE_TRANSITION_EXIT; }
        if (notifyOnDwell) { transitions |= Geofence.GEOFENCE_TRANSITION_DWELL; }
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(loiteringDelay)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("identifier", identifier);
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("radius", radius);
        json.put("notifyOnEntry", notifyOnEntry);
        json.put("notifyOnExit", notifyOnExit);
        json.put("notifyOnDwell", notifyOnDwell);
        json.put("loiteringDelay", loiteringDelay);
        return json;
    }

    // Pass-through: hands its input on unchanged.
    static String b(String value) {
        return value;
    }

    // Pass-through: hands its input on unchanged.
    static String e(String value) {
        return value;
    }
}
