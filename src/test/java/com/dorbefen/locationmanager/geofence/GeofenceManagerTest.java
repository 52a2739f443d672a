/*
 * Tests GeofenceManager through the adapter's instance: which outcomes add and remove report
 * through TSCallback, and which geofences get monitored around a location. setUp runs AsyncTasks
 * inline, calls removeGeofences with an empty list, and registers a listener that records every
 * GeofencesChangeEvent. Geofences are placed in metres north of a fixed point, so distances can be
 * read straight from the test data.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofencesChangeCallback;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GeofenceManagerTest {
    private static final double LATITUDE = 45.5;
    private static final double LONGITUDE = -73.6;

    private final List<String> results = new ArrayList<>();
    private final List<GeofencesChangeEvent> changes = new ArrayList<>();
    private Application context;
    private BackgroundGeolocation adapter;
    private GeofenceManager manager;

    @Before
    public void setUp() {
        // Running AsyncTasks inline makes each callback result available as soon as the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        adapter = BackgroundGeolocation.getInstance(context, new Intent());
        manager = adapter.getGeofenceManager();
        manager.removeGeofences(Collections.<String>emptyList(), callback());
        manager.addCallback(new TSGeofencesChangeCallback() {
            @Override public void onGeofencesChange(GeofencesChangeEvent event) { changes.add(event); }
        });
        // Results from the setUp removal are dropped, so each test sees only its own.
        results.clear();
    }

    @After
    public void tearDown() {
        // onDestroyService runs after each test on the adapter this test used.
        adapter.onDestroyService();
    }

    private TSCallback callback() {
        return new TSCallback() {
            @Override public void onSuccess() { results.add("success"); }
            @Override public void onFailure(String error) { results.add("failure"); }
        };
    }

    /** A geofence this many metres north of the test point. */
    private static JSONObject geofence(String identifier, double metresNorth) throws Exception {
        // One degree of latitude is taken as 111195 m, about the Earth's mean radius of 6371 km
        // times π/180. For example, 100 m north adds about 0.000899 degrees, and every geofence
        // gets a 50 m radius.
        return new JSONObject().put("identifier", identifier).put("latitude", LATITUDE + metresNorth / 111195.0)
                .put("longitude", LONGITUDE).put("radius", 50);
    }

    private static Location location(double latitude, long time) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(LONGITUDE);
        // The fix time matters because the second update below is set 31 seconds after the first.
        location.setTime(time);
        return location;
    }

    private static List<String> identifiers(List<TSGeofence> geofences) {
        List<String> ids = new ArrayList<>();
        for (TSGeofence geofence : geofences) {
            ids.add(geofence.identifier);
        }
        return ids;
    }

    @Test
    public void addAndRemoveReportThroughTheCallback() throws Exception {
        manager.addGeofence(geofence("home", 0), callback());
        manager.addGeofence(new JSONObject().put("identifier", "nowhere"), callback());
        manager.addGeofences(new JSONArray(), callback());
        manager.addGeofences(new JSONArray().put(geofence("a", 10)).put(geofence("b", 20)), callback());
        manager.removeGeofence("home", callback());
        manager.removeGeofence("home", callback());
        manager.removeGeofences(Arrays.asList("a", "b"), callback());

        // Outcomes in order: "home" succeeds, "nowhere" has no coordinates and fails, the empty
        // array fails, "a" with "b" succeeds, the first removal of "home" succeeds, the repeat
        // fails because it is already gone, and removing "a" and "b" succeeds.
        assertEquals("[success, failure, failure, success, success, failure, success]", results.toString());
    }

    @Test
    public void monitorsTheGeofencesWithinTheProximityRadius() throws Exception {
        // The geofences are 5000, 500 and 100 m away, so with the default 1000 m proximity radius
        // only "near" and "mid" are in range, listed nearest first.
        manager.addGeofences(new JSONArray().put(geofence("far", 5000)).put(geofence("mid", 500)).put(geofence("near", 100)), callback());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        manager.start();
        long now = System.currentTimeMillis();

        manager.onLocationUpdate(location(LATITUDE, now), false);
        GeofencesChangeEvent on = changes.get(changes.size() - 1);
        assertEquals(Arrays.asList("near", "mid"), identifiers(on.getOn()));
        Intent broadcast = shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1);
        // The update also sends a broadcast whose action is the adapter's broadcast action for an
        // empty name.
        assertEquals(BackgroundGeolocation.getBroadcastAction(""), broadcast.getAction());

        // 4.5 km north: "far" is now in range, the other two are not.
        manager.onLocationUpdate(location(LATITUDE + 4500 / 111195.0, now + 31000), false);
        // From 4.5 km north, "far" is 500 m away and the other two are over 4000 m, so only "far"
        // stays monitored.
        assertEquals(Collections.singletonList("far"), LocationServices.GeofencingApi.getMonitoredIds());
        GeofencesChangeEvent moved = changes.get(changes.size() - 1);
        assertEquals(Collections.singletonList("far"), identifiers(moved.getOn()));
        // getOff holds identifier strings, whereas getOn holds TSGeofence objects.
        assertEquals(Arrays.asList("near", "mid"), moved.getOff());

        // Stopping ends all monitoring and posts one last change event whose on list is empty.
        manager.stop();
        assertTrue(LocationServices.GeofencingApi.getMonitoredIds().isEmpty());
        assertTrue(changes.get(changes.size() - 1).getOn().isEmpty());
    }
}
