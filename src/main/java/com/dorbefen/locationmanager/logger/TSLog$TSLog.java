package com.dorbefen.locationmanager.logger;

/**
 * String codec used by LogDatabase.
 */
class TSLog$TSLog {
    // Pass-through: hands its input on unchanged.
    static String decode(String value) {
        // Null comes back as null; the same String object is returned.
        return value;
    }
}
