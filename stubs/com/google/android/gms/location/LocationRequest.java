// Stand-in for Google Play Services (a device service, not served by any registry): how often and
// how precisely the fused provider is asked for locations.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Real defaults: balanced-power priority, one-hour interval.
     */
    private int priority = PRIORITY_HIGH_ACCURACY;
    private long interval = 0;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }
}
