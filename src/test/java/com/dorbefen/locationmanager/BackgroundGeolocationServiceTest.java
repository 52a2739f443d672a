/*
 * Drives BackgroundGeolocationService under Robolectric by calling its event handlers directly and
 * watching what it posts and which GPS listeners it registers. The test registers itself on the
 * default EventBus, and posted records every event or payload in the order it arrives. Settings
 * are written beforehand into the same preferences store Settings reads. startService starts the
 * service with an empty intent, which refuses and stops itself; the helper then clears the stop
 * flag and the recorded events, so assertions see only what the handlers do afterwards. GPS fixes
 * come from the shadow LocationManager via feedLocations.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.tslocationmanager.BuildInfo;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {
    /**
     * EventBus delivers on the posting thread by default, so events from a synchronous handler
     * call are already here when that call returns.
     */
    private final List<Object> posted = new ArrayList<>();
    /**
     * Stores "success" or "failure" in callback order, so a whole sequence can be compared as one
     * list's text.
     */
    private final List<String> paceResults = new ArrayList<>();
    private Context context;
    private LocationManager locationManager;

    @Subscribe
    public void onStarted(StartedEvent event) { posted.add(event); }

    @Subscribe
    public void onSettingsFailure(SettingsFailureEvent event) { posted.add(event); }

    @Subscribe
    public void onLocationResult(LocationResult result) { posted.add(result); }

    @Subscribe
    public void onActivityRecognitionResult(ActivityRecognitionResult result) { posted.add(result); }

    /**
     * Only the Boolean flag is recorded, so tests compare the last entry with true or false.
     */
    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) { posted.add(event.isEnabled()); }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Registration comes before any service start, so the refusal and started events are
        // caught.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering first keeps anything posted during teardown out of posted.
        EventBus.getDefault().unregister(this);
        BackgroundGeolocation.getInstance(context, new Intent()).onDestroyService();
    }

    private void store(String name, boolean value) {
        // commit writes synchronously, so the value is in the store before the service loads its
        // settings.
        context.getSharedPreferences(BuildInfo.PACKAGE_NAME, Context.MODE_PRIVATE).edit().putBoolean(name, value).commit();
    }

    /** Starts the service the way the host does; it refuses, and its self-stop is then forgotten. */
    private BackgroundGeolocationService startService() {
        // The start arguments are flags 0 and startId 1. Resetting selfStopped on the shadow makes
        // a later isStoppedBySelf report only stops after this point, and clearing posted drops
        // the refusal events.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, new Intent()).create().startCommand(0, 1).get();
        ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
        posted.clear();
        return service;
    }

    /**
     * Each fix follows a 2-second advance of the main looper clock, and accuracy rises by one per
     * fix: with count 3, fixes come at +2, +4 and +6 seconds with accuracies 10, 11 and 12. The
     * final idle runs whatever work the fixes queued.
     */
    private void feedLocations(int count) {
        for (int i = 0; i < count; i++) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(45.5);
            location.setLongitude(-73.6);
            location.setAccuracy(10 + i);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The test uses this count to tell whether the service is currently asking for GPS positions.
     */
    private int gpsListeners() {
        return shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    private TSCallback paceCallback() {
        return new TSCallback() {
            @Override public void onSuccess() { paceResults.add("success"); }
            @Override public void onFailure(String error) { paceResults.add("failure"); }
        };
    }

    @Test
    public void startWithoutKeyRefusesAndStops() {
        // The service is built directly rather than through startService, so the refusal and the
        // self-stop stay visible.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, new Intent()).create().startCommand(0, 1).get();

        assertTrue(posted.get(0) instanceof SettingsFailureEvent);
        StartedEvent started = (StartedEvent) posted.get(posted.size() - 1);
        assertFalse(started.isStarted());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playServicesConnectedStartsTracking() {
        BackgroundGeolocationService service = startService();

        // Play Services is never really connected here; calling the handler stands in for the
        // connection event and starts tracking.
        service.onGooglePlayServicesConnected(new GooglePlayServicesConnectedEvent());

        assertTrue(((StartedEvent) posted.get(0)).isStarted());
        assertTrue(context.getSharedPreferences(BuildInfo.PACKAGE_NAME, Context.MODE_PRIVATE).getBoolean("enabled", false));
        assertNotNull(ActivityRecognition.ActivityRecognitionApi.getUpdatesIntent());
        assertEquals("the stationary state asks for a motion-change position", 1, gpsListeners());
        assertFalse(Settings.getIsMoving());
    }

    @Test
    public void trackedLocationsMonitorTheNearestGeofences() throws Exception {
        // AsyncTasks run inline, so adding the geofences finishes before the service starts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The fixes lie at latitude 45.5, so "near" is about 111 m and "mid" about 445 m north of
        // them, while "far" is well over 1000 m away. With the default 1000 m proximity radius,
        // only the two near ones qualify.
        JSONArray geofences = new JSONArray()
                .put(new JSONObject().put("identifier", "far").put("latitude", 46.8).put("longitude", -71.2).put("radius", 200))
                .put(new JSONObject().put("identifier", "mid").put("latitude", 45.504).put("longitude", -73.6).put("radius", 200))
                .put(new JSONObject().put("identifier", "near").put("latitude", 45.501).put("longitude", -73.6).put("radius", 200));
        BackgroundGeolocation.getInstance(context, new Intent()).getGeofenceManager().addGeofences(geofences, paceCallback());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BackgroundGeolocationService service = startService();
        service.onGooglePlayServicesConnected(new GooglePlayServicesConnectedEvent());

        feedLocations(3);

        // Monitored ids are listed nearest first.
        assertEquals(Arrays.asList("near", "mid"), LocationServices.GeofencingApi.getMonitoredIds());
    }

    @Test
    public void activityRecognitionRules() {
        // With stopOnTerminate off, having no host activity does not stop the service.
        store("stopOnTerminate", false);
        BackgroundGeolocationService service = startService();
        service.onGooglePlayServicesConnected(new GooglePlayServicesConnectedEvent());
        feedLocations(3);
        // After three fixes the GPS listener is gone again, so any listener seen later would come
        // from an activity result.
        assertEquals(0, gpsListeners());
        Robolectric.buildActivity(Activity.class).create();

        // A trigger-activity below the minimum confidence, and a still device, leave the state alone.
        service.onActivityRecognitionResult(new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.ON_FOOT, 50), System.currentTimeMillis(), 0));
        // STILL is code 3, which is not in the default trigger list "0,1,2,7,8"; the ON_FOOT
        // result above had confidence 50, under the default minimum of 75.
        service.onActivityRecognitionResult(new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 100), System.currentTimeMillis(), 0));
        assertEquals(0, gpsListeners());
        assertFalse(Settings.getIsMoving());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopTimeoutWithoutATimerTurnsStationaryAndStops() {
        // stopOnStationary is stored before the start, so the loaded settings include it.
        store("stopOnStationary", true);
        BackgroundGeolocationService service = startService();
        service.onGooglePlayServicesConnected(new GooglePlayServicesConnectedEvent());

        // The stop timeout is raised directly, followed by three fixes; the service then stops
        // itself and stores enabled as false.
        service.onStopTimeout(new StopTimeoutEvent());
        feedLocations(3);

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(context.getSharedPreferences(BuildInfo.PACKAGE_NAME, Context.MODE_PRIVATE).getBoolean("enabled", true));
    }

    @Test
    public void activityUpdatesReachTheEventBus() {
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, 90), System.currentTimeMillis(), 0);

        // An intent carrying an activity result makes LocationService post that result. The
        // "alarm" intent carries none and adds nothing this class subscribes to, so one entry is
        // left.
        Robolectric.buildIntentService(LocationService.class, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result)).handleIntent();
        Robolectric.buildIntentService(LocationService.class, new Intent("alarm")).handleIntent();

        assertEquals(1, posted.size());
        assertEquals(DetectedActivity.WALKING, ((ActivityRecognitionResult) posted.get(0)).getMostProbableActivity().getType());
    }

    @Test
    public void stopOnTerminateStopsWithoutHostActivity() {
        // Play Services is not connected and no activity is ever created, and stopOnTerminate
        // keeps its default of true.
        BackgroundGeolocationService service = startService();

        service.onActivityRecognitionResult(new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 100), System.currentTimeMillis(), 0));

        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopAfterElapsedMinutesStopsTheService() {
        store("stopOnTerminate", false);
        // One minute is set here. The first STILL result at the current time leaves the service
        // running, while a second one 61000 ms later, past 60000 ms, stops it.
        context.getSharedPreferences(BuildInfo.PACKAGE_NAME, Context.MODE_PRIVATE).edit().putInt("stopAfterElapsedMinutes", 1).commit();
        BackgroundGeolocationService service = startService();
        service.onGooglePlayServicesConnected(new GooglePlayServicesConnectedEvent());

        service.onActivityRecognitionResult(new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 100), System.currentTimeMillis(), 0));
        assertFalse(shadowOf(service).isStoppedBySelf());
        service.onActivityRecognitionResult(new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 100), System.currentTimeMillis() + 61000, 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void changePaceReportsTheMotionChangeLocationOrItsFailure() {
        BackgroundGeolocationService service = startService();
        service.onGooglePlayServicesConnected(new GooglePlayServicesConnectedEvent());

        // With no fixes yet, the callback is held: two fixes still give nothing, and the third
        // reports success.
        service.onChangePaceTask(new BackgroundGeolocation.ChangePaceTask(false, paceCallback()));
        feedLocations(2);
        assertTrue(paceResults.isEmpty());
        feedLocations(1);
        assertEquals("[success]", paceResults.toString());

        service.onChangePaceTask(new BackgroundGeolocation.ChangePaceTask(false, paceCallback()));
        // The second request gets no fixes; advancing the clock 61 seconds turns it into a
        // failure.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("[success, failure]", paceResults.toString());
    }

    @Test
    public void enabledProviderAsksForCurrentPosition() {
        BackgroundGeolocationService service = startService();
        assertEquals(0, gpsListeners());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        // Disabling both providers posts false; enabling GPS again posts true.
        assertEquals(false, posted.get(posted.size() - 1));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowLooper.idleMainLooper();
        assertEquals(true, posted.get(posted.size() - 1));
        posted.clear();

        // Calling the handler directly checks that a disabled provider adds no GPS listener and an
        // enabled one adds one.
        service.onLocationProviderChange(new LocationProviderChangeEvent(false));
        assertEquals(0, gpsListeners());
        service.onLocationProviderChange(new LocationProviderChangeEvent(true));
        assertEquals(1, gpsListeners());

        feedLocations(3);
        // The three fixes produce three entries in posted, after which the GPS listener is
        // removed.
        assertEquals(3, posted.size());
        assertEquals(0, gpsListeners());
    }
}
