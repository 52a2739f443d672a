package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

/**
 * A request for one position: it collects a number of samples and keeps the most accurate.
 */
public class SingleLocationRequest {
    private final int samples;
    private final TSLocationCallback callback;
    private int received = 0;
    private Location best = null;

    SingleLocationRequest(int samples, TSLocationCallback callback) {
        // Counts below 1 become 1, so the first sample then completes the request.
        this.samples = Math.max(1, samples);
        this.callback = callback;
    }

    /**
     * Takes one sample; answers whether the request has all its samples.
     */
    boolean addSample(Location location) {
        received++;
        // A lower accuracy value is better. With <=, a later sample of equal accuracy replaces an
        // earlier one.
        if (best == null || location.getAccuracy() <= best.getAccuracy()) {
            best = location;
        }
        // For example, with 3 samples the third call answers true. Later calls keep answering
        // true.
        return received >= samples;
    }

    Location getBest() {
        return best;
    }

    TSLocationCallback getCallback() {
        return callback;
    }
}
