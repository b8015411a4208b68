package com.talnelor.locationapi.Location;

import android.location.Location;

/**
 * Implemented by the app; LocationAdapter calls it on the main looper with each fix.
 */
public interface UnwiredLocationListener {
    void onLocationChanged(Location location);
}
