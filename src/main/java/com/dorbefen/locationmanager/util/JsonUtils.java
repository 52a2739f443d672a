/*
 * Merges two JSON objects into a new one and converts between text type names and the integer
 * codes 0 to 5, 7 and 8. Every constant here and every name compared or returned comes from
 * ReflectiveStarter.decodeString. That output depends on the class and method that call it, so the
 * eight KEY fields are decoded once during class initialisation, while the names in the two
 * converters are decoded again on every call.
 */
package com.dorbefen.locationmanager.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Decoded inside this class's static initialiser, which decodeString sees as the calling
     * frame, so moving these lines to another class or method changes what they decode to.
     */
    public static final String KEY_1 = ReflectiveStarter.decodeString(Sensors.a(""));
    public static final String KEY_2 = ReflectiveStarter.decodeString(Sensors.a(""));
    public static final String KEY_3 = ReflectiveStarter.decodeString(Sensors.a(""));
    public static final String KEY_4 = ReflectiveStarter.decodeString(Sensors.a(""));
    public static final String KEY_5 = ReflectiveStarter.decodeString(Sensors.a(""));
    public static final String KEY_6 = ReflectiveStarter.decodeString(Sensors.a(""));
    public static final String KEY_7 = ReflectiveStarter.decodeString(Sensors.a(""));
    public static final String KEY_8 = ReflectiveStarter.decodeString(Sensors.a(""));


    /**
     * Copies the keys of obj1 and then those of obj2 into a fresh object, so for a key found in
     * both, the value from obj2 replaces the earlier one. Neither input is changed, and a null
     * argument fails when keys() is called on it.
     */
    public static JSONObject merge(JSONObject obj1, JSONObject obj2) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject[] arr = {obj1, obj2};
        for (JSONObject obj : arr ) {
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                result.put(key, obj.get(key));
            }
        }
        return result;
    }

    /**
     * Tests eight decoded names in order and returns the code of the first match. A name that
     * matches none falls back to 4, the same code as the seventh name, and a null typeText throws
     * NullPointerException at the first equals.
     */
    public static Integer toTypeCode(String typeText) {
        if (typeText.equals(ReflectiveStarter.decodeString(Sensors.a("")))) {
            return 0;
        } else if (typeText.equals(ReflectiveStarter.decodeString(Sensors.a("")))) {
            return 1;
        } else if (typeText.equals(ReflectiveStarter.decodeString(Sensors.a("")))) {
            return 2;
        } else if (typeText.equals(ReflectiveStarter.decodeString(Sensors.a("")))) {
            return 8;
        } else if (typeText.equals(ReflectiveStarter.decodeString(Sensors.a("")))) {
            return 7;
        } else if (typeText.equals(ReflectiveStarter.decodeString(Sensors.a("")))) {
            return 3;
        } else if (typeText.equals(ReflectiveStarter.decodeString(Sensors.a("")))) {
            return 4;
        } else if (typeText.equals(ReflectiveStarter.decodeString(Sensors.a("")))) {
            return 5;
        } else {
            return 4;
        }
    }

    /**
     * Code 6 and any other unlisted value take the default branch; only the branch taken decodes
     * its name.
     */
    public static String toTypeName(int typeCode) {
        switch(typeCode) {
            case 0:
                return ReflectiveStarter.decodeString(Sensors.a(""));
            case 1:
                return ReflectiveStarter.decodeString(Sensors.a(""));
            case 2:
                return ReflectiveStarter.decodeString(Sensors.a(""));
            case 3:
                return ReflectiveStarter.decodeString(Sensors.a(""));
            case 4:
                return ReflectiveStarter.decodeString(Sensors.a(""));
            case 5:
                return ReflectiveStarter.decodeString(Sensors.a(""));
            case 7:
                return ReflectiveStarter.decodeString(Sensors.a(""));
            case 8:
                return ReflectiveStarter.decodeString(Sensors.a(""));
            default:
                return ReflectiveStarter.decodeString(Sensors.a(""));
        }
    }
}
