package unnamed;

import android.location.Location;

/**
 * A location fix handed out by the locators.
 */
public final class LocationFix extends Location {

    public LocationFix(String provider) {
        super(provider);
    }

    public LocationFix(Location location) {
        super(location);
    }
}
