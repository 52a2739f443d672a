/*
 * Holds a fixed table of named, typed settings, each with a default, and serves them through typed
 * getters. isValid fills every current value from one private SharedPreferences store, using the
 * stored value where a key exists and the default otherwise, so it must run before getters reflect
 * what the app saved. Only enabled and isMoving can be changed here. Each real change is written
 * back to the store once one is loaded, is recorded as lastChanged, and is announced as a
 * ConfigChangeEvent on the default EventBus, so subscribers can ask changed(name) which setting
 * moved.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.tslocationmanager.BuildInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings: each a ConfigValue with its default, loaded from the app's
 * SharedPreferences, where a value the app has stored there overrides the default.
 * JSON objects are stored as their text, lists of activity type codes as comma-separated text.
 */
public class Settings {
    /**
     * The store is named after the build's package name, and the tests write their preferences
     * under that same name so this class reads them.
     */
    private static final String PREFERENCES_NAME = BuildInfo.PACKAGE_NAME;

    /**
     * The map is keyed by setting name and keeps declaration order, so isValid visits settings in
     * the order of the static block. A second define of the same name would replace the first
     * entry.
     */
    private static final Map<String, ConfigValue> values = new LinkedHashMap<>();
    /**
     * This is the store the current values were last loaded from. It is null until isValid first
     * runs, and while it is null, set changes values only in memory.
     */
    private static SharedPreferences preferences = null;
    /**
     * Holds the name passed to the most recent set call that changed a value, and stays null until
     * one does, so only "enabled" or "isMoving" can appear here.
     */
    private static String lastChanged = null;

    static {
        // The getters cast without checking the declared type, so a name must only be read through
        // the getter matching the type it is defined with.
        define("enabled", ConfigValue.TYPE_BOOLEAN, false);
        define("isMoving", ConfigValue.TYPE_BOOLEAN, false);
        define("debug", ConfigValue.TYPE_BOOLEAN, false);
        define("stopOnTerminate", ConfigValue.TYPE_BOOLEAN, true);
        define("stopOnStationary", ConfigValue.TYPE_BOOLEAN, false);
        define("disableStopDetection", ConfigValue.TYPE_BOOLEAN, false);
        define("foregroundService", ConfigValue.TYPE_BOOLEAN, false);
        define("stopTimeout", ConfigValue.TYPE_LONG, 5L);
        define("stopAfterElapsedMinutes", ConfigValue.TYPE_INT, 0);
        define("stationaryRadius", ConfigValue.TYPE_FLOAT, 25f);
        define("heartbeatInterval", ConfigValue.TYPE_INT, -1);
        define("minimumActivityRecognitionConfidence", ConfigValue.TYPE_INT, 75);
        // Stored as comma-separated text and split by getTriggerActivities, so this default reads
        // back as [0, 1, 2, 7, 8].
        define("triggerActivities", ConfigValue.TYPE_INT_LIST, "0,1,2,7,8");
        define("geofenceProximityRadius", ConfigValue.TYPE_INT, 1000);
        define("geofenceInitialTriggerEntry", ConfigValue.TYPE_BOOLEAN, true);
        define("url", ConfigValue.TYPE_STRING, "");
        define("method", ConfigValue.TYPE_INT, 1);
        define("httpRootProperty", ConfigValue.TYPE_STRING, "location");
        define("httpTimeout", ConfigValue.TYPE_INT, 60000);
        // The "{}" default parses to an empty JSONObject, whereas the null default for params
        // makes getParams return null until a value is stored.
        define("headers", ConfigValue.TYPE_JSON, "{}");
        define("params", ConfigValue.TYPE_JSON, null);
        define("autoSync", ConfigValue.TYPE_BOOLEAN, true);
        define("batchSync", ConfigValue.TYPE_BOOLEAN, false);
        define("maxBatchSize", ConfigValue.TYPE_INT, -1);
        define("maxRecordsToPersist", ConfigValue.TYPE_INT, -1);
        define("locationsOrderDirection", ConfigValue.TYPE_STRING, "ASC");
        define("notificationTitle", ConfigValue.TYPE_STRING, "");
        define("notificationText", ConfigValue.TYPE_STRING, "");
        define("notificationColor", ConfigValue.TYPE_STRING, "");
        define("notificationSmallIcon", ConfigValue.TYPE_STRING, "");
        define("notificationLargeIcon", ConfigValue.TYPE_STRING, "");
        define("notificationPriority", ConfigValue.TYPE_INT, 0);
    }

    private static void define(String name, int type, Object defaultValue) {
        values.put(name, new ConfigValue(name, type, defaultValue));
    }

    /**
     * Loads the values once from the app's SharedPreferences; answers whether they are loaded.
     */
    public static synchronized boolean isValid(Context context) {
        // The store's identity is compared rather than its contents. Android hands back the same
        // cached instance for a name within a process, so values are read from storage only on the
        // first call unless a different instance comes back.
        SharedPreferences store = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (store != preferences) {
            // getAll is a snapshot. A key the app stored overrides the default, and any key not
            // present falls back to config.value.
            Map<String, ?> stored = store.getAll();
            for (ConfigValue config : values.values()) {
                config.setCurrentValue(stored.containsKey(config.name) ? stored.get(config.name) : config.value);
            }
            // The field is assigned only after every value is loaded, so if the loop throws, the
            // next call loads again.
            preferences = store;
        }
        return preferences != null;
    }

    /**
     * Whether the last change touched the setting of that name.
     */
    public static boolean changed(String name) {
        // Returns false while nothing has changed, because lastChanged is null; a null name would
        // throw here instead.
        return name.equals(lastChanged);
    }

    public static void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    public static void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    /**
     * The map lookup needs no lock because the map is filled only in the static block. Comparing
     * through Boolean.valueOf means setting the value it already holds returns early, with no
     * write and no event, so repeated calls post nothing.
     */
    private static void set(String name, boolean value) {
        ConfigValue config = values.get(name);
        synchronized (Settings.class) {
            if (Boolean.valueOf(value).equals(config.getCurrentValue())) {
                return;
            }
            config.setCurrentValue(value);
            if (preferences != null) {
                // apply saves asynchronously, but the in-memory value was already updated above,
                // so getters see the new value at once.
                preferences.edit().putBoolean(name, value).apply();
            }
            lastChanged = name;
        }
        // The event is posted after the lock is released, so other threads calling isValid or set
        // are not held up while subscribers run.
        EventBus.getDefault().post(new ConfigChangeEvent());
    }

    private static Object get(String name) {
        // A name that was never defined gives a null entry and a NullPointerException here; every
        // caller passes a defined name.
        return values.get(name).getCurrentValue();
    }

    private static boolean getBooleanValue(String name) {
        return (Boolean) get(name);
    }

    private static int getIntValue(String name) {
        // Reading through Number accepts an Integer or a Long from the store; a float value would
        // be truncated.
        return ((Number) get(name)).intValue();
    }

    private static String getStringValue(String name) {
        return (String) get(name);
    }

    private static JSONObject getJsonValue(String name) {
        String text = getStringValue(name);
        try {
            // Null text gives null, and text that is not a JSON object is swallowed and also gives
            // null, so callers of getHeaders and getParams must handle null.
            return (text == null) ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean getIsMoving()                         { return getBooleanValue("isMoving"); }
    public static boolean getDebug()                            { return getBooleanValue("debug"); }
    public static boolean getStopOnTerminate()                  { return getBooleanValue("stopOnTerminate"); }
    public static boolean getStopOnStationary()                 { return getBooleanValue("stopOnStationary"); }
    public static boolean getDisableStopDetection()             { return getBooleanValue("disableStopDetection"); }
    public static boolean getForegroundService()                { return getBooleanValue("foregroundService"); }
    /**
     * stopTimeout is defined as a long and stationaryRadius as a float, so both are converted
     * through Number rather than the int getter.
     */
    public static long    getStopTimeout()                      { return ((Number) get("stopTimeout")).longValue(); }
    public static int     getStopAfterElapsedMinutes()          { return getIntValue("stopAfterElapsedMinutes"); }
    public static float   getStationaryRadius()                 { return ((Number) get("stationaryRadius")).floatValue(); }
    public static int     getHeartbeatInterval()                { return getIntValue("heartbeatInterval"); }
    public static int     getMinimumActivityRecognitionConfidence() { return getIntValue("minimumActivityRecognitionConfidence"); }
    public static int     getGeofenceProximityRadius()          { return getIntValue("geofenceProximityRadius"); }
    public static boolean getGeofenceInitialTriggerEntry()      { return getBooleanValue("geofenceInitialTriggerEntry"); }
    public static String  getUrl()                              { return getStringValue("url"); }
    /**
     * The HTTP method is kept under the setting name "method".
     */
    public static int     getHttpMethod()                       { return getIntValue("method"); }
    public static String  getHttpRootProperty()                 { return getStringValue("httpRootProperty"); }
    public static int     getHttpTimeout()                      { return getIntValue("httpTimeout"); }
    public static JSONObject getHeaders()                       { return getJsonValue("headers"); }
    public static JSONObject getParams()                        { return getJsonValue("params"); }
    public static boolean getAutoSync()                         { return getBooleanValue("autoSync"); }
    public static boolean getBatchSync()                        { return getBooleanValue("batchSync"); }
    public static int     getMaxBatchSize()                     { return getIntValue("maxBatchSize"); }
    public static int     getMaxRecordsToPersist()              { return getIntValue("maxRecordsToPersist"); }
    public static String  getLocationsOrderDirection()          { return getStringValue("locationsOrderDirection"); }
    public static String  getNotificationTitle()                { return getStringValue("notificationTitle"); }
    public static String  getNotificationText()                 { return getStringValue("notificationText"); }
    public static String  getNotificationColor()                { return getStringValue("notificationColor"); }
    public static String  getNotificationSmallIcon()            { return getStringValue("notificationSmallIcon"); }
    public static String  getNotificationLargeIcon()            { return getStringValue("notificationLargeIcon"); }
    public static int     getNotificationPriority()             { return getIntValue("notificationPriority"); }

    /**
     * Builds a new list on each call. Pieces are trimmed and empty ones skipped, so "0, 1,,7"
     * gives [0, 1, 7] and "" gives an empty list; a piece that is not an integer throws
     * NumberFormatException.
     */
    public static List<Integer> getTriggerActivities() {
        List<Integer> types = new ArrayList<>();
        for (String type : getStringValue("triggerActivities").split(",")) {
            if (!type.trim().isEmpty()) {
                types.add(Integer.parseInt(type.trim()));
            }
        }
        return types;
    }
}
