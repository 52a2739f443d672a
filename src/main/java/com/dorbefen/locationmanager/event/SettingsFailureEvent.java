package com.dorbefen.locationmanager.event;

/**
 * Posted by the service when the app's settings fail its checks.
 */
public class SettingsFailureEvent {
    private final String message;
    private final String packageName;

    /**
     * Both values are kept as given. Null is not checked.
     */
    public SettingsFailureEvent(String message, String packageName) {
        this.message = message;
        this.packageName = packageName;
    }

    public String getMessage() {
        return message;
    }

    public String getPackageName() {
        return packageName;
    }
}
