package com.dorbefen.locationmanager.event;

/**
 * The stop-timeout has elapsed: the device is stationary.
 */
public class StopTimeoutEvent {
}
