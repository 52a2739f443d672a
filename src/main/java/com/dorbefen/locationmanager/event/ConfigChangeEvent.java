package com.dorbefen.locationmanager.event;

/**
 * Posted by Settings when a value changes; Settings.changed(name) tells which.
 */
public class ConfigChangeEvent {
}
