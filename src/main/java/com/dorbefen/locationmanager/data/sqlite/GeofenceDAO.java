/*
 * Keeps geofences in one SQLite table, in which identifier is unique, through one instance built
 * from the application context. Both create methods turn JSON into row values with toContentValues
 * and insert with replace-on-conflict, so saving an existing identifier overwrites it. Each create
 * call first empties errors and then fills it with the reasons its input was refused.
 * allWithinRadius scans every row, measures each centre's distance from a point, keeps the near
 * ones, sorts them and cuts the list to the limit.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the geofences in a table of their own.
 */
public class GeofenceDAO {
    private static final String DATABASE_NAME = "geofences.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "geofences";
    /**
     * allWithinRadius reads these by index 0 to 7, in the same order as the TSGeofence
     * constructor's parameters, so they must stay in step.
     */
    private static final String[] COLUMNS = {"identifier", "latitude", "longitude", "radius", "notifyOnEntry", "notifyOnExit", "notifyOnDwell", "loiteringDelay"};

    private static GeofenceDAO instance = null;

    private final SQLiteOpenHelper helper;
    /**
     * One shared list that each create call empties first, so getErrors shows only the reasons
     * from the latest call.
     */
    private final List<String> errors = new ArrayList<>();

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE identifier is what makes CONFLICT_REPLACE replace an existing row
                // with the same identifier. The replaced row gets a new id.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT NOT NULL UNIQUE, "
                        + "latitude REAL NOT NULL, longitude REAL NOT NULL, radius REAL NOT NULL, notifyOnEntry INTEGER, "
                        + "notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE);
    }

    /**
     * Stores one geofence, replacing one with the same identifier. A geofence without an identifier
     * or a region is refused, and getErrors() tells why.
     */
    public synchronized boolean create(JSONObject params) {
        errors.clear();
        ContentValues values = toContentValues(params);
        if (values == null) {
            return false;
        }
        // insertWithOnConflict returns -1 on failure, which becomes false here.
        return helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * Stores each valid geofence of the array in one transaction; returns how many were stored.
     */
    public synchronized long create(JSONArray params) {
        errors.clear();
        long created = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        // All inserts commit together. If an exception escapes the loop, endTransaction runs
        // without setTransactionSuccessful and nothing from this call is kept.
        db.beginTransaction();
        try {
            for (int i = 0; i < params.length(); i++) {
                JSONObject geofence = params.optJSONObject(i);
                // Entries that are not JSON objects are skipped without adding anything to errors.
                ContentValues values = (geofence != null) ? toContentValues(geofence) : null;
                if (values != null && db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
                    created++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // For example, three objects where the second has no latitude give 2, and errors then
        // holds one message.
        return created;
    }

    public List<String> getErrors() {
        return errors;
    }

    public boolean destroy(String identifier) {
        // False when no row has that identifier.
        return helper.getWritableDatabase().delete(TABLE, "identifier = ?", new String[] {identifier}) > 0;
    }

    public void destroyAll() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * The geofences whose centre lies within radius metres of the point, nearest first, at most
     * limit of them.
     */
    public List<TSGeofence> allWithinRadius(float radius, double latitude, double longitude, int limit) {
        // TSGeofence does not override equals or hashCode, so every row's object is its own key.
        final Map<TSGeofence, Float> distances = new HashMap<>();
        float[] distance = new float[1];
        Cursor cursor = helper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                TSGeofence geofence = new TSGeofence(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3),
                        cursor.getInt(4) == 1, cursor.getInt(5) == 1, cursor.getInt(6) == 1, cursor.getInt(7));
                // distanceBetween writes metres into index 0 of the array, which is reused for
                // every row.
                Location.distanceBetween(latitude, longitude, geofence.latitude, geofence.longitude, distance);
                // Inclusive: a centre exactly radius metres away is kept.
                if (distance[0] <= radius) {
                    distances.put(geofence, distance[0]);
                }
            }
        } finally {
            cursor.close();
        }
        List<TSGeofence> result = new ArrayList<>(distances.keySet());
        // Ascending by distance. For example, with radius 200 and distances 120, 40 and 300, the
        // 300 one is dropped and the result is 40, then 120.
        Collections.sort(result, new Comparator<TSGeofence>() {
            @Override
            public int compare(TSGeofence a, TSGeofence b) {
                return Float.compare(distances.get(a), distances.get(b));
            }
        });
        // The sublist is copied into a new list. A limit of 0 gives an empty list. A negative
        // limit makes subList throw, so limit must be at least 0.
        return (result.size() > limit) ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    private ContentValues toContentValues(JSONObject params) {
        ContentValues values = new ContentValues();
        try {
            // getString and getDouble throw JSONException when a key is missing or cannot be
            // converted. The catch records that message and refuses the geofence.
            String identifier = params.getString("identifier");
            if (identifier.isEmpty()) {
                errors.add("identifier is empty");
                return null;
            }
            values.put("identifier", identifier);
            values.put("latitude", params.getDouble("latitude"));
            values.put("longitude", params.getDouble("longitude"));
            values.put("radius", params.getDouble("radius"));
        } catch (JSONException e) {
            errors.add(e.getMessage());
            return null;
        }
        // Optional fields take their defaults here: entry and exit on, dwell off, loitering delay
        // 0. The booleans are stored as 1 or 0, which allWithinRadius reads back with == 1.
        values.put("notifyOnEntry", params.optBoolean("notifyOnEntry", true));
        values.put("notifyOnExit", params.optBoolean("notifyOnExit", true));
        values.put("notifyOnDwell", params.optBoolean("notifyOnDwell", false));
        values.put("loiteringDelay", params.optInt("loiteringDelay", 0));
        return values;
    }
}
