// Stand-in for Google Play Services (a device service, not served by any registry): activity
// recognition. The device sends its results to the PendingIntent; this records which one it is.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class ActivityRecognition {
    public static final Api API = new Api();
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    private ActivityRecognition() {
    }

    public static final class ActivityRecognitionApi {
        private PendingIntent updatesIntent;

        /**
         * Keeps only the latest intent, ignores the interval, and never sends results.
         */
        public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            updatesIntent = callbackIntent;
        }

        public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            if (callbackIntent != null && callbackIntent.equals(updatesIntent)) {
                updatesIntent = null;
            }
        }

        /** The PendingIntent that activity updates go to, or null when none are requested. */
        public PendingIntent getUpdatesIntent() {
            return updatesIntent;
        }
    }
}
