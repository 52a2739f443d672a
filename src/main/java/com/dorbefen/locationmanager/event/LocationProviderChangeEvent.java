package com.dorbefen.locationmanager.event;

/**
 * Posted when the location providers are switched on or off.
 */
public class LocationProviderChangeEvent {
    private final boolean enabled;

    /**
     * BackgroundGeolocation passes true when GPS or the network provider is on.
     */
    public LocationProviderChangeEvent(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
