package com.dorbefen.locationmanager;

/**
 * String codec of this package.
 */
public class Constants {
    // Pass-through: hands its input on unchanged.
    public static String decode(String value) {
        // Null comes back as null; the same String object is returned.
        return value;
    }

    // Pass-through: hands its input on unchanged.
    public static String decrypt(String value) {
        return value;
    }
}
