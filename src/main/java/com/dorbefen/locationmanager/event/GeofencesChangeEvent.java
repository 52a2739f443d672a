/*
 * Carries one change in monitoring: geofences switched on, as full TSGeofence objects, and
 * geofences switched off, as identifiers only. The no-argument constructor gives two empty lists.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofences that monitoring just turned on, and the identifiers of those it turned off.
 */
public class GeofencesChangeEvent {
    private final List<TSGeofence> on;
    private final List<String> off;

    public GeofencesChangeEvent(List<TSGeofence> on, List<String> off) {
        // The lists are kept as given, not copied, so the getters return the same list objects.
        this.on = on;
        this.off = off;
    }

    public GeofencesChangeEvent() {
        this(new ArrayList<TSGeofence>(), new ArrayList<String>());
    }

    public List<TSGeofence> getOn() {
        return on;
    }

    public List<String> getOff() {
        return off;
    }

    /**
     * For example, one geofence on and "a" off gives {"on":[{...that geofence's
     * toJson...}],"off":["a"]}.
     */
    public JSONObject toJson() throws JSONException {
        JSONArray onJson = new JSONArray();
        for (TSGeofence geofence : on) {
            onJson.put(geofence.toJson());
        }
        JSONObject json = new JSONObject();
        json.put("on", onJson);
        json.put("off", new JSONArray(off));
        return json;
    }
}
