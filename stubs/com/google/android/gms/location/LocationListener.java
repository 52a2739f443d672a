// Stand-in for Google Play Services (a device service, not served by any registry): receives the
// fused provider's locations.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
