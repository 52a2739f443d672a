package com.dorbefen.locationmanager.data.sqlite;

/**
 * String codec used by LocationDatabaseHelper.
 */
class LocationDatabaseHelper$SQLiteLocationDAO {
    // Pass-through: hands its input on unchanged.
    static String create(String value) {
        // Null comes back as null; the same String object is returned.
        return value;
    }
}
