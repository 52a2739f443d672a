/*
 * Delivers a geofence-change event holding the geofences turned on and turned off.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.event.GeofencesChangeEvent;

public interface TSGeofencesChangeCallback {
    void onGeofencesChange(GeofencesChangeEvent event);
}
