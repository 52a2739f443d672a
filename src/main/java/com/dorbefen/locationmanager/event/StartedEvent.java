package com.dorbefen.locationmanager.event;

/**
 * Posted by the service when tracking starts, or when the service refuses to start.
 */
public class StartedEvent {
    private final boolean started;

    /**
     * False when the service refused to start.
     */
    public StartedEvent(boolean started) {
        this.started = started;
    }

    public boolean isStarted() {
        return started;
    }
}
