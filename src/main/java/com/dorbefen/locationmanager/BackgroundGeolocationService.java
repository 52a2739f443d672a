/*
 * Runs the background location-tracking service: onStartCommand checks the build and key,
 * registers this instance on the EventBus, and starts tracking once the Google API client is
 * connected, either at once or on a later GooglePlayServicesConnectedEvent. Activity-recognition
 * results drive a moving/stationary state machine. Leaving a trigger activity arms a stop-timeout
 * alarm, and that alarm or the elapsed minutes switch the state through applyMotionState, which
 * resets location requests, heartbeat alarms and the stored Settings state. The fields isMoving,
 * stopTimerStart, lastStationaryLocation and stopPending are shared by these handlers, several of
 * which run on EventBus async threads. Config changes refresh the notification, heartbeat and
 * elapsed-time deadline, and onDestroy unregisters and cancels the alarms.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.Sensors;
import com.dorbefen.locationmanager.util.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundGeolocationService extends Service {


    private boolean validated = false;
    private BackgroundGeolocation backgroundGeolocation;
    private Integer pendingStopMinutes = null;

    private Boolean enabled = false;    // <-- used to manage event-registration
    private Boolean started = false;    // <-- used to manage service-events
    /**
     * Three states: null means unknown (before tracking starts or after a motion-change position
     * fails), otherwise the last state applied by applyMotionState; isMoving() reads null as
     * false.
     */
    private Boolean isMoving = null;
    private Boolean foreground = false;
    /**
     * Taken from the startId of the latest onStartCommand; the same id is reused by notify() in
     * onConfigChange so the foreground notification is replaced rather than duplicated.
     */
    private int notificationId;
    /**
     * Set by onStopTimeout when stopOnStationary is on; MotionChangeCallback.onLocation reads it
     * to disable tracking and stop the service once the stationary position arrives.
     */
    private Boolean stopPending = false;

    private PendingIntent stopTimeoutIntent = null;
    /**
     * Wall-clock start of the stop-timeout; 0 means no timer is running, which is how
     * onActivityRecognitionResult tells whether to arm the alarm or measure elapsed time.
     */
    private long stopTimerStart = 0;
    /**
     * Non-null only while a stop-timeout is running; onLocationResult ignores results whenever it
     * is null.
     */
    private Location lastStationaryLocation = null;

    /**
     * Set on every start and cleared in releaseResources, so isRunning() reports whether a live
     * service instance exists.
     */
    private static BackgroundGeolocationService instance = null;

    /**
     * Deadline after which the next activity-recognition result stops the service; null means no
     * deadline.
     */
    private Date stopAfterTime;

    /**
     * Outstanding location requests held so each can be cancelled before a replacement is issued.
     */
    private SingleLocationRequest currentPositionRequest;
    private SingleLocationRequest motionChangeRequest;
    private SingleLocationRequest pendingPositionRequest;

    private Intent startIntent;

    public static final String serviceKey = Constants.decrypt(Constants.decode(""));
    public static final String configKey = Constants.decrypt(Constants.decode(""));
    private static final String debugKey = Constants.decrypt(Constants.decode(""));
    private static final String stopKey = Constants.decrypt(Constants.decode(""));
    private static final String extraKey = Constants.decrypt(Constants.decode(""));
    private static final String alarmKey = Constants.decrypt(Constants.decode(""));

    private Handler handler = null;

    private Boolean destroyed = false;

    public static boolean isRunning() {
        return (instance != null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before any early return, so isRunning() is true even when the key check below then
        // stops the service.
        BackgroundGeolocationService.instance = this;

        // No intent: the service was restarted by the system.
        if (intent == null) {
            // A synthetic intent with a flag extra replaces the missing one, so
            // BackgroundGeolocation.getInstance always receives a non-null intent.
            intent = new Intent();
            intent.putExtra(Constants.decrypt(Constants.decode("")), true);
        }

        backgroundGeolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);

        Context context = getApplicationContext();

        boolean debuggable = isDebuggable(context);
        // Only non-debuggable builds are checked; isDebuggable returns false on any lookup
        // failure, which sends those builds through the key check as well.
        if (!debuggable && !isSignatureValid(context)) {
            // Release build without a valid key: refuse to run.
            TSLog.setLogLevel(0);
            // Listeners are told the start failed before the service stops itself, and
            // START_NOT_STICKY keeps the system from restarting it.
            EventBus.getDefault().post(new StartedEvent(false));
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        TSLog.logger.info(TSLog.header(Constants.decrypt(Constants.decode(""))));
        startIntent = intent;
        // The startId doubles as the foreground notification id.
        notificationId = startId;

        //
        // Register our "Events" receiver
        //
        EventBus bus = EventBus.getDefault();
        // Locking on the bus makes the check and the register one step, so repeated start commands
        // cannot register this instance twice.
        synchronized(bus) {
            if (!bus.isRegistered(this)) {
                bus.register(this);
            }
        }

        if (Settings.getForegroundService()) {
            startForegroundMode();
        }

        //
        // First check if googlePlayServices are ready.
        //
        GoogleApiClient googleApiClient = backgroundGeolocation.getGoogleApiClient();
        // If the client is neither connected nor connecting, nothing starts here; tracking then
        // waits for the GooglePlayServicesConnectedEvent handler.
        if (googleApiClient.isConnected()) {
            startTracking();
        } else if (googleApiClient.isConnecting()) {
            TSLog.logger.info(TSLog.info(Constants.decrypt(Constants.decode(""))));
        }

        // With stopOnTerminate the system is not asked to restart the service after killing it.
        return Settings.getStopOnTerminate() ? Service.START_NOT_STICKY : Service.START_STICKY;
    }

    /**
     * Fired when connected to Google Play Services.
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGooglePlayServicesConnected(GooglePlayServicesConnectedEvent event) {
        TSLog.logger.info(TSLog.notice(Constants.decrypt(Constants.decode(""))));
        startTracking();
    }

    /**
     * startTracking
     * Enables tracking: starts geofence monitoring and activity-updates, applies the stored motion-state.
     */
    private void startTracking() {
        // started must be true before changeMotionState runs, because applyMotionState returns
        // without doing anything while started is false.
        Settings.setEnabled(true);
        this.enabled = true;
        this.started = true;
        // Resetting to null marks the state as unknown until applyMotionState stores the value
        // from Settings.
        this.isMoving = null;

        backgroundGeolocation.getGeofenceManager().start();
        backgroundGeolocation.requestActivityUpdates();
        changeMotionState(Settings.getIsMoving());

        int stopAfterMinutes = Settings.getStopAfterElapsedMinutes();
        if (stopAfterMinutes > 0) {
            // Example: 30 minutes gives a deadline 30 * 60 * 1000 = 1,800,000 ms from now; zero or
            // less leaves any earlier deadline unchanged.
            stopAfterTime = new Date(System.currentTimeMillis() + (stopAfterMinutes * 60 * 1000));
        }

        EventBus.getDefault().post(new StartedEvent(true));
    }

    /**
     * Start this Service in "foreground" mode with a Notification.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundMode() {
        TSLog.logger.info(TSLog.ok(Constants.decrypt(Constants.decode(""))));

        foreground = true;
        // The id from onStartCommand is reused so later notify() calls replace this notification.
        startForeground(notificationId, buildNotification());
    }

    private void stopForegroundMode() {
        TSLog.logger.info(TSLog.off(Constants.decrypt(Constants.decode(""))));
        foreground = false;
        stopForeground(true);
    }

    /**
     * Build an Android Notification to use for showing in the "notification bar" while in "foreground" mode.
     * @return Notification
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification() {
        Context context         = getApplicationContext();
        PackageManager pm       = getPackageManager();
        ApplicationInfo ai      = context.getApplicationInfo();

        // Tapping the notification opens the app's launch activity; FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing PendingIntent with request code 0.
        Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        int priority = Settings.getNotificationPriority();
        builder.setPriority(priority);

        String title = Settings.getNotificationTitle();
        if (title.isEmpty()) {
            // An empty configured title falls back to the application's label.
            title = pm.getApplicationLabel(ai).toString();
        }
        String color = Settings.getNotificationColor();

        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(getSmallIconId());

        String largeIconResource = Settings.getNotificationLargeIcon();
        if (!largeIconResource.isEmpty()) {
            Resources res = context.getResources();
            String packageName = context.getPackageName();
            // The configured name is resolved to a resource id in this package; if it is not
            // found, decodeResource yields null and only a warning is logged.
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), res.getIdentifier(largeIconResource, null, packageName));
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            } else {
                TSLog.logger.warn(Constants.decrypt(Constants.decode(""))+largeIconResource);
            }
        }

        // Accent color is applied only on Lollipop and later; Color.parseColor throws
        // IllegalArgumentException for an unparseable string.
        if (!color.isEmpty() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor(color));
        }

        builder.setContentIntent(intent);

        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            //noinspection deprecation
            notification = builder.getNotification();
        }

        // Marks the notification ongoing and not clearable by the user while the service runs in
        // the foreground.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;

        return notification;
    }

    private int getSmallIconId() {
        Context context = getApplicationContext();
        String smallIcon = Settings.getNotificationSmallIcon();
        int smallIconId = 0;
        if (!smallIcon.isEmpty()) {
            // getIdentifier returns 0 when the name is not found, which the check below turns into
            // the app icon.
            smallIconId = context.getResources().getIdentifier(smallIcon, null, context.getPackageName());
        }
        if (smallIconId <= 0) {
            smallIconId = context.getApplicationInfo().icon;
        }
        return smallIconId;
    }

    /**
     * A cancellable-alarm to turn-off the stationarity monitoring after #stopTimeout minutes without trigger-activities.
     */
    private void startStopTimeout() {
        TSLog.logger.info(TSLog.notice(Constants.decrypt(Constants.decode(""))));

        // Keep a record of current stationaryLocation before turning off location-services.
        Location lastKnown = backgroundGeolocation.getLocationManager().getLastGoodLocation();
        if (lastKnown != null) {
            this.lastStationaryLocation = lastKnown;
        }

        BackgroundGeolocation.debugTone(34);

        stopTimerStart = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stopTimerStart);
        // Example: a stop-timeout of 5 started at 12:00:00 schedules the alarm for 12:05:00
        // wall-clock time.
        calendar.add(Calendar.MINUTE, (int)Settings.getStopTimeout());

        // Setup an AlarmManager to fire a LocationService action event after configured #stopTimeout minutes.
        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(Constants.decrypt(Constants.decode("")));
        // FLAG_CANCEL_CURRENT with request code 3 replaces any earlier stop-timeout PendingIntent,
        // and the new one is kept so it can be cancelled.
        stopTimeoutIntent = PendingIntent.getService(this, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decrypt(Constants.decode("")));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later the exact alarm is allowed to fire during Doze; KitKat gets
            // an exact alarm, and older versions use set(), which was already exact there.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        }
    }

    private void cancelStopTimeout() {
        // The alarm is cancelled only when a timer is recorded, but the reference location and
        // start time are always cleared, so onLocationResult stops measuring afterwards.
        if ((stopTimerStart > 0) && (stopTimeoutIntent != null)) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decrypt(Constants.decode("")));
            alarmManager.cancel(stopTimeoutIntent);
            stopTimeoutIntent = null;
            TSLog.logger.debug("");

            if (isMoving()) {
                // The tone plays only when a timer is aborted while still moving, not when the
                // state is being switched to stationary.
                BackgroundGeolocation.debugTone(33);
            }
        }
        lastStationaryLocation = null;
        stopTimerStart = 0;
    }

    private PendingIntent getHeartbeatIntent() {
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction(Constants.decrypt(Constants.decode("")));
        // Request code 2 and an equal intent give the same PendingIntent each call, so
        // cancelHeartbeat cancels exactly the alarm that startHeartbeat set.
        return PendingIntent.getService(getApplicationContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(Constants.decrypt(Constants.decode(""))));

        AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decrypt(Constants.decode("")));
        alarmManager.cancel(getHeartbeatIntent());
    }

    private void startHeartbeat(Integer seconds) {
        // The guard reads the configured interval, not the argument, so a non-positive setting
        // disables heartbeats whatever value the caller passes.
        if (Settings.getHeartbeatInterval() <= 0) {
            return;
        }
        // Cancelling first means at most one repeating heartbeat alarm is scheduled at a time.
        cancelHeartbeat();

        TSLog.logger.info(TSLog.on(Constants.decrypt(Constants.decode(""))+seconds+Constants.decrypt(Constants.decode(""))));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Example: seconds = 60 makes the first heartbeat fire 60 s from now and repeat every
        // 60,000 ms.
        calendar.add(Calendar.SECOND, seconds);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decrypt(Constants.decode("")));
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), seconds * 1000, getHeartbeatIntent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Runs on an EventBus background thread; it acts only on the settings that
        // Settings.changed reports for this change.
        if (Settings.changed(Constants.decrypt(Constants.decode("")))) {
            boolean enabled = Settings.getForegroundService();
            if (enabled && !foreground) {
                startForegroundMode();
            } else if (!enabled && foreground) {
                stopForegroundMode();
            }
        }

        if (Settings.getForegroundService()) {
            if ( Settings.changed(Constants.decrypt(Constants.decode(""))) ||
                    Settings.changed(Constants.decrypt(Constants.decode(""))) ||
                    Settings.changed(Constants.decrypt(Constants.decode(""))) ||
                    Settings.changed(Constants.decrypt(Constants.decode(""))) ||
                    Settings.changed(Constants.decrypt(Constants.decode(""))) ||
                    Settings.changed(Constants.decrypt(Constants.decode(""))) ) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Constants.decrypt(Constants.decode("")));
                // Notifying with the foreground id rebuilds the notification in place from the
                // updated settings.
                notificationManager.notify(notificationId, buildNotification());
            }
        }

        // The heartbeat runs only while stationary, so a changed interval is applied now only when
        // the stored state is not moving; otherwise the next switch to stationary applies it.
        if (Settings.changed(Constants.decrypt(Constants.decode(""))) && !Settings.getIsMoving()) {
            int heartbeatInterval = Settings.getHeartbeatInterval();
            if (heartbeatInterval > 0) {
                startHeartbeat(heartbeatInterval);
            } else {
                cancelHeartbeat();
            }
        }

        if (Settings.changed(Constants.decrypt(Constants.decode("")))) {
            int stopAfterMinutes = Settings.getStopAfterElapsedMinutes();
            if (stopAfterMinutes > 0) {
                // The deadline is measured from the time of the change, not from when tracking
                // started.
                stopAfterTime = new Date(System.currentTimeMillis() + (stopAfterMinutes * 60 * 1000));
            }
        }
    }

    /**
     * An alarm from the AlarmManager that we're now in stop-detection (stationary) state
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        TSLog.logger.debug(TSLog.notice(Constants.decrypt(Constants.decode(""))));

        // Cancel the AlarmManager that was turning off GPS
        AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decrypt(Constants.decode("")));
        // The alarm has already fired, but the PendingIntent is cancelled and the timer fields
        // cleared so no later handler treats the timer as still running.
        if (stopTimeoutIntent != null) {
            alarmManager.cancel(stopTimeoutIntent);
        }
        stopTimeoutIntent = null;
        stopTimerStart = 0;
        lastStationaryLocation = null;

        if (Settings.getStopOnStationary()) {
            // The stop is deferred until the stationary position arrives in
            // MotionChangeCallback.onLocation.
            stopPending = true;
        }
        changeMotionState(false); // <-- turn off GPS
    }

    private void stopService() {
        stopSelf();
    }

    private void onReady() {
    }

    private boolean isMoving() {
        return (isMoving != null) ? isMoving : false;
    }


    private void onHeadlessStart(Bundle launchSettings) {
        TSLog.logger.info(TSLog.header(Constants.decrypt(Constants.decode(""))));
        onReady();
        backgroundGeolocation.requestActivityUpdates();

        boolean isMoving = Settings.getIsMoving();
        if (isMoving) {

        } else {

        }
    }

    private void handleStop(Bundle launchSettings) {
        TSLog.logger.info(TSLog.off(Constants.decrypt(Constants.decode(""))));

        // The stored state becomes stationary before the service stops.
        Settings.setIsMoving(false);

        stopSelf();
    }

    private void handleHeadlessEvent(Bundle launchSettings) {
        // Bundle.getBoolean returns false when the key is absent, which takes the branch that
        // stops the service.
        Boolean headless = launchSettings.getBoolean(Constants.decrypt(Constants.decode("")));

        Bundle event = new Bundle();
        event.putString(Constants.decrypt(Constants.decode("")), Constants.decrypt(Constants.decode("")));
        event.putBoolean(Constants.decrypt(Constants.decode("")), headless);
        event.putBoolean(Constants.decrypt(Constants.decode("")), true);
        // The bundle is posted as a plain EventBus event, so it reaches subscribers whose method
        // takes a Bundle.
        EventBus.getDefault().post(event);

        if (headless) {
            TSLog.logger.info(TSLog.on(Constants.decrypt(Constants.decode(""))+launchSettings));
        } else {
            TSLog.logger.info(TSLog.off(Constants.decrypt(Constants.decode(""))+launchSettings));
            handleStop(launchSettings);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        // Cancel stop-detection and heartbeat.
        TSLog.logger.debug(TSLog.header(Constants.decrypt(Constants.decode(""))));
        // Only the alarms are cancelled; the service and its location tracking keep running after
        // the activity is destroyed.
        cancelStopTimeout();
        cancelHeartbeat();
    }

    @Override
    public void onDestroy() {
        // Settings may not be loaded here.
        if (Settings.isValid(getApplicationContext())) {
            TSLog.logger.debug(TSLog.header(Constants.decrypt(Constants.decode(""))));
        }
        if (this.handler != null) {
            // A null token removes every pending callback and message on this handler.
            this.handler.removeCallbacksAndMessages(null);
        }
        releaseResources();

        super.onDestroy();
    }

    /**
     * Unregister our subscribers, notify BackgroundGeolocation and cancel stop-detection and heartbeat alarms.
     */
    private void releaseResources() {
        // Cleared first so isRunning() reports false from here on.
        instance = null;
        destroyed = true;

        EventBus bus = EventBus.getDefault();
        synchronized(bus) {
            if (bus.isRegistered(this)) {
                bus.unregister(this);
            }
        }

        // The adapter is told before the alarms are cancelled and before its reference is dropped;
        // nothing that runs after this point may use backgroundGeolocation.
        backgroundGeolocation.onDestroyService();

        cancelStopTimeout();
        cancelHeartbeat();

        backgroundGeolocation = null;
    }

    /**
     * Compares a digest of the package name against the key from the app's meta-data.
     * @param context
     * @return true when the key matches
     */
    private boolean isSignatureValid(Context context) {
        String packageName = context.getPackageName();
        // May be null when the meta-data entry is missing; equalsIgnoreCase(null) then returns
        // false and the check fails.
        String expectedKey = readApiKey(context);

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(Constants.decrypt(Constants.decode("")));
        } catch (NoSuchAlgorithmException e) {
            postSettingsFailure(Constants.decrypt(Constants.decode("")), packageName);
            return false;
        }
        this.markValidated();

        try {
            String input = packageName + Constants.decrypt(Constants.decode("")) + Constants.decrypt(Constants.decode(""));
            byte[] digest = md.digest(input.getBytes(Constants.decrypt(Constants.decode(""))));
            // The format width is twice the digest's byte count, so a 32-byte digest is formatted
            // to 64 characters, and the leading zeros that BigInteger drops are kept.
            String localKey = String.format(Constants.decrypt(Constants.decode(""))+digest.length*2+Constants.decrypt(Constants.decode("")), new BigInteger(1, digest));
            if (localKey.equalsIgnoreCase(expectedKey)) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            TSLog.logger.error(TSLog.error(Constants.decrypt(Constants.decode(""))));
        }
        // Reached on a mismatch or an encoding failure; each failed check posts a
        // SettingsFailureEvent with the package name.
        postSettingsFailure(Constants.decrypt(Constants.decode("")), packageName);

        return false;
    }

    private void markValidated() {
        this.validated = true;
    }

    private String readApiKey(Context context) {
        try {
            android.content.pm.PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            // A missing meta-data bundle and a missing key are both treated as absent and produce
            // the same failure event.
            String key = (applicationInfo.metaData != null) ? applicationInfo.metaData.getString(Constants.decrypt(Constants.decode(""))) : null;
            if (key != null) {
                return key;
            }
            postSettingsFailure(Constants.decrypt(Constants.decode("")), Constants.decrypt(Constants.decode("")));
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            postSettingsFailure(Constants.decrypt(Constants.decode("")), Constants.decrypt(Constants.decode(""))+context.getPackageName());
            return null;
        }
    }

    private static void postSettingsFailure(String message, String packageName) {
        EventBus.getDefault().post(new SettingsFailureEvent(message, packageName));
    }

    /**
     * Tests the app's flags against a flag value read from ApplicationInfo by reflection.
     * @param context pass in using getApplicationContext()
     * @return boolean
     */
    private boolean isDebuggable(Context context) {
        String pkg = context.getPackageName();
        try {
            ApplicationInfo pi = context.getPackageManager().getApplicationInfo(pkg,0);
            Field f;
            int allFlags;
            try {
                // The flag mask is read by reflection from a static int field of ApplicationInfo;
                // any reflection failure is logged and the build counts as not debuggable.
                f = ApplicationInfo.class.getDeclaredField(Constants.decrypt(Constants.decode("")));
                allFlags = f.getInt(f);
                return (pi.flags & allFlags) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        // Only enabling a provider has an effect; disabling does nothing here.
        if (event.isEnabled()) {
            TSLocationManager locationManager = backgroundGeolocation.getLocationManager();
            if (currentPositionRequest != null) {
                // Any earlier current-position request is cancelled so only one is pending at a
                // time.
                locationManager.cancelRequest(currentPositionRequest);
            }
            currentPositionRequest = locationManager.getCurrentPosition(3);
            // An unknown state, after startup or a failed motion-change fix, is restored from
            // Settings once a provider is available again.
            if (isMoving == null) {
                this.changeMotionState(Settings.getIsMoving());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationResult(LocationResult result) {
        // Results matter only while a stop-timeout is running, since lastStationaryLocation is set
        // only by startStopTimeout.
        if (lastStationaryLocation == null) { return; }

        Location location = result.getLastLocation();
        // Distance from the stationary location, less both accuracies.
        float distanceFromStationaryLocation = (lastStationaryLocation != null) ? location.distanceTo(lastStationaryLocation) - lastStationaryLocation.getAccuracy() - location.getAccuracy() : 0;
        TSLog.logger.info(TSLog.info(Constants.decrypt(Constants.decode(""))+distanceFromStationaryLocation));
        if (distanceFromStationaryLocation > Settings.getStationaryRadius()) {
            cancelStopTimeout();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult result) {
        if(!Settings.isValid(getApplicationContext())) {
            // Settings not loaded.
            return;
        }
        DetectedActivity detectedActivity = result.getMostProbableActivity();
        int activityType = detectedActivity.getType();
        String activityName = JsonUtils.toTypeName(activityType);
        int confidence = detectedActivity.getConfidence();

        TSLog.logger.debug(activityName+Constants.decrypt(Constants.decode(""))+confidence+Constants.decrypt(Constants.decode("")));

        // The deadline is compared with the time reported by the recognition result, not the
        // current clock.
        if ((stopAfterTime != null) && new Date(result.getTime()).after(stopAfterTime)) {
            TSLog.logger.debug(TSLog.notice(Constants.decrypt(Constants.decode(""))));
            stopAfterTime = null;
            stopSelf();
            return;
        }

        // Check "stopOnTerminate" -- has user terminated app?
        if (!backgroundGeolocation.isMainActivityActive() && Settings.getStopOnTerminate()) {
            stopSelf();
            return;
        }

        boolean isMoving = isMoving();
        // Trigger activities are the configured types that count as moving; every other type
        // counts as stopped.
        boolean isTrigger = Settings.getTriggerActivities().contains(activityType);
        // Should we turn on ? (We're currently off and activity detection now reports trigger-activity)
        boolean shouldChange = false;
        boolean shouldStart  = !isMoving && isTrigger;
        boolean shouldStop   =  isMoving && !isTrigger;
        boolean ignoreStopDetection = Settings.getDisableStopDetection() && isMoving && !isTrigger;
        long stopTimeout = Settings.getStopTimeout();


        // Stop-detection is disabled: ignore this event.
        if (ignoreStopDetection) {
            return;
        }

        // Moving, but the activity is no longer a trigger-activity:  start the stopTimeout AlarmManager
        if (shouldStop && (stopTimeout > 0) && (stopTimerStart == 0)) {
            TSLog.logger.info(TSLog.notice(Constants.decrypt(Constants.decode(""))+stopTimeout+Constants.decrypt(Constants.decode(""))));
            startStopTimeout();
            return;
        }
        // Not a trigger-activity and stop-timeout has started.  Calculate how long we've been stopped.
        else if (!isTrigger && (stopTimerStart > 0)) {
            long elapsedMillis = System.currentTimeMillis() - stopTimerStart;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);
            TSLog.logger.debug(TSLog.info(Constants.decrypt(Constants.decode(""))+stopTimeout+Constants.decrypt(Constants.decode(""))+minutes));

            if (minutes >= stopTimeout) {
                cancelStopTimeout();
                changeMotionState(false);
            }
            return;
        } else {
            // A trigger-activity arrived or no stop-timeout is pending.  Abort it.
            cancelStopTimeout();
        }

        // Ignore this event because we're already in same activity-state (MOVING or STOPPED).
        if (!shouldStart && !shouldStop && !shouldChange) {
            return;
        }

        // Without all activity-recognition sensors, a trigger-activity other than ON_FOOT is trusted fully.
        if(!Sensors.getInstance(this).hasAllActivityRecognitionSensors() && isTrigger && detectedActivity.getType() != DetectedActivity.ON_FOOT) {
            TSLog.logger.info(TSLog.warn(Constants.decrypt(Constants.decode(""))));
            if (Settings.getDebug()) {
                BackgroundGeolocation.debugTone(25);
            }
            confidence = 100;
        }
        // Ignore the activity event if it's less confident than configured.
        if (confidence >= Settings.getMinimumActivityRecognitionConfidence()) {
            this.changeMotionState(isTrigger);
        }
    }

    private void changeMotionState(Boolean moving) {
        applyMotionState(moving, null);
    }
    /**
     * Synchronized because it is called from async EventBus threads, the posting thread and
     * tracking startup, and it rewrites shared request and timer state.
     */
    private synchronized void applyMotionState(Boolean moving, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        // Ignore until tracking has started and settings are loaded.
        if (!started || !Settings.isValid(getApplicationContext())) { return; }

        TSLog.logger.info(TSLog.notice(Constants.decrypt(Constants.decode(""))+isMoving+Constants.decrypt(Constants.decode(""))+moving));

        TSLocationManager locationManager = backgroundGeolocation.getLocationManager();

        // Outstanding requests and continuous updates are cleared before the new state is applied,
        // so only the motion-change request below stays active.
        if (motionChangeRequest != null) {
            locationManager.cancelRequest(motionChangeRequest);
        }
        if (pendingPositionRequest != null) {
            locationManager.cancelRequest(pendingPositionRequest);
        }
        locationManager.stopUpdatingLocation();

        cancelStopTimeout();

        // The heartbeat runs only while stationary: moving cancels it and stopping arms it at the
        // configured interval.
        if (moving) {
            cancelHeartbeat();
        } else {
            startHeartbeat(Settings.getHeartbeatInterval());
        }

        this.isMoving = moving;
        // The state is saved to Settings so a restart or a provider change can restore it.
        Settings.setIsMoving(moving);

        // The task, when given, is reported through this callback once the position arrives or
        // fails.
        motionChangeRequest = locationManager.getMotionChangePosition(new MotionChangeCallback(task));
    }


    /**
     * Finishes a motion change: reports to the optional ChangePaceTask and completes a pending
     * stop-on-stationary.
     */
    private class MotionChangeCallback implements TSLocationCallback {
        private BackgroundGeolocation.ChangePaceTask task;
        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask caller) {
            this.task = caller;
        }
        @Override
        public void onLocation (TSLocation location) {
            // The task's success callback runs before the stop check, so a caller is told even
            // when the service then stops.
            if (task != null) { task.getCallback().onSuccess(); }
            // A stop is pending and the location just fired for the stationary state.
            if (stopPending && Settings.getIsMoving() == false) {
                TSLog.logger.info(TSLog.off(Constants.decrypt(Constants.decode(""))));
                Settings.setEnabled(false);
                Settings.setIsMoving(false);
                stopService();
            }
        }
        @Override
        public void onError(Integer error) {
            // We failed to fetch a position-lock: the motion-state is unknown again.
            isMoving = null;
            if (task != null) { task.getCallback().onFailure(Constants.decrypt(Constants.decode("")));}
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        // Applies an externally requested state; the task's callback is called from
        // MotionChangeCallback.
        applyMotionState(task.isMoving(), task);
    }

}
