/*
 * Runs GeofenceService on intents that hold the extras the GeofencingEvent stub reads, and
 * collects through the default EventBus what the service posts. The test instance is registered
 * before each test and unregistered after it, so only the running test's events land in events.
 * Enter, exit and dwell must each give one event, and an error or an unknown transition must give
 * none.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest {
    private final List<GeofencingEvent> events = new ArrayList<>();

    @Subscribe
    public void onGeofencingEvent(GeofencingEvent event) { events.add(event); }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * The geofence ids go in as home then work, so get(1) on the triggering geofences yields work,
     * and the location fixes latitude at 45.5.
     */
    private static Intent transition(int transition) {
        Location location = new Location("fused");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        return new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList("home", "work")))
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
    }

    @Test
    public void postsEachTransition() {
        for (int transition : new int[] {Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT, Geofence.GEOFENCE_TRANSITION_DWELL}) {
            // handleIntent runs the service on the test thread, and a default EventBus subscriber
            // is called in the posting thread, so events is filled before the assertions run.
            Robolectric.buildIntentService(GeofenceService.class, transition(transition)).handleIntent();
        }

        assertEquals(3, events.size());
        assertEquals(Geofence.GEOFENCE_TRANSITION_DWELL, events.get(2).getGeofenceTransition());
        assertEquals("work", events.get(2).getTriggeringGeofences().get(1).getRequestId());
        assertEquals(45.5, events.get(2).getTriggeringLocation().getLatitude(), 0);
    }

    @Test
    public void anErrorOrUnknownTransitionIsNotPosted() {
        // An error code of 1000 is not -1, so the stub's hasError is true; transition 0 matches
        // none of ENTER 1, EXIT 2 or DWELL 4.
        Robolectric.buildIntentService(GeofenceService.class, transition(Geofence.GEOFENCE_TRANSITION_ENTER).putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000)).handleIntent();
        Robolectric.buildIntentService(GeofenceService.class, transition(0)).handleIntent();

        assertTrue(events.isEmpty());
    }
}
