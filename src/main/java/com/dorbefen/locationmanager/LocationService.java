package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.ActivityRecognitionResult;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the activity updates, which it relays onto the EventBus, and the stop-timeout and
 * heartbeat alarms. The two alarms differ only by their actions, which are hidden strings, so it
 * cannot tell them apart: it logs them.
 */
public class LocationService extends IntentService {

    public LocationService() {
        // This name becomes the name of the IntentService worker thread.
        super(LocationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            // Subscribers receive the ActivityRecognitionResult itself, not a wrapper event.
            EventBus.getDefault().post(ActivityRecognitionResult.extractResult(intent));
        } else if (intent != null) {
            // Both alarms end up here. Only the logged action tells them apart.
            TSLog.logger.info(TSLog.notice(intent.getAction()));
        }
    }
}
