package com.dorbefen.locationmanager;

import android.content.Intent;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The host's part, as an example rather than a test: Robolectric plays the app that starts the
 * service, and this prints what the service posts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Subscribe
    public void onStarted(StartedEvent event) {
        System.out.println("StartedEvent: started=" + event.isStarted());
    }

    @Subscribe
    public void onSettingsFailure(SettingsFailureEvent event) {
        System.out.println("SettingsFailureEvent: message=\"" + event.getMessage() + "\" package=\"" + event.getPackageName() + "\"");
    }

    @Test
    public void start() {
        // Registered before the start, so events posted during startCommand are printed.
        EventBus.getDefault().register(this);
        Intent intent = new Intent();
        System.out.println("Starting BackgroundGeolocationService with " + intent);
        // A plain Intent with no extras, as the host sends it. The service then reports its
        // refusal through SettingsFailureEvent.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, intent).create().startCommand(0, 1).get();
        System.out.println("Service stopped itself: " + Shadows.shadowOf(service).isStoppedBySelf());
        // Unregistered so this subscriber is not left on the default bus for other tests in the
        // same JVM.
        EventBus.getDefault().unregister(this);
    }
}
