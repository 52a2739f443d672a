package com.dorbefen.locationmanager.data.sqlite;

/**
 * String codec used by SQLiteLocationDAO.
 */
class StringCodec$SQLiteLocationDAO {
    // Pass-through: hands its input on unchanged.
    static String decode(String value) {
        // Null comes back as null; the same String object is returned.
        return value;
    }
}
