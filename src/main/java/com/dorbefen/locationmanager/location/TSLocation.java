/*
 * Wraps an android Location for recording, giving it a random UUID and a UTC timestamp fixed when
 * the wrapper is built. renderJson nests the position fields under "coords", beside the uuid and
 * the timestamp.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded location: an android Location with its own UUID and its time in ISO-8601 UTC.
 */
public class TSLocation {
    /**
     * The wrapped object is read again when renderJson runs.
     */
    private final Location location;
    private final String uuid;
    private final String timestamp;

    public TSLocation(Location location) {
        this.location = location;
        // A new random UUID for each wrapper, so wrapping the same Location twice gives two
        // different UUIDs.
        this.uuid = UUID.randomUUID().toString();
        // Locale.US keeps the digits ASCII. For example, time 0 formats as
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timestamp = format.format(new Date(location.getTime()));
    }

    public String getUUID() {
        return uuid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public JSONObject renderJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            // The JSON key is "heading", but its value is the Location's bearing.
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("uuid", uuid);
            json.put("timestamp", timestamp);
            json.put("coords", coords);
        } catch (JSONException e) {
            // JSONObject.put refuses NaN and infinite doubles, so such a value surfaces here as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
        return json;
    }
}
