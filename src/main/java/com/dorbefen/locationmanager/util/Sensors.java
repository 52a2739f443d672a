package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * The device's motion sensors. Also holds the string codec used by this package.
 */
public class Sensors {
    private static Sensors instance = null;

    private final SensorManager sensorManager;

    /**
     * Holds the application context, so a singleton built from an Activity does not keep that
     * Activity alive.
     */
    public static synchronized Sensors getInstance(Context context) {
        if (instance == null) {
            instance = new Sensors(context.getApplicationContext());
        }
        return instance;
    }

    private Sensors(Context context) {
        // getSystemService may return null, which hasAllActivityRecognitionSensors checks for.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Whether the device has an accelerometer, a gyroscope and a magnetometer.
     */
    public boolean hasAllActivityRecognitionSensors() {
        // All three sensors are required; a device missing any one of them answers false.
        return (sensorManager != null)
                && (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
                && (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null)
                && (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
    }

    // Pass-through: hands its input on unchanged.
    static String a(String value) {
        return value;
    }
}
