/*
 * Runs one fine-accuracy location request and copies the result's latitude and longitude into a
 * LocationFix shared with the caller. The caller posts this runnable to the main looper and waits
 * on its monitor, and the receiver writes the fix before notifying that monitor. When the location
 * service is absent or GPS is off, it notifies at once with null so the waiter returns early. If
 * the request throws, nothing notifies and the waiter runs to its timeout.
 */
package unnamed;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public final class GpsLocator implements Runnable {
    private Context context;

    /**
     * Owned by the caller and read after the wait. Only latitude and longitude are written here.
     */
    LocationFix location;

    public GpsLocator(Context c, LocationFix location) {
        context = c;
        this.location = location;
    }

    @Override
    public final void run() {
        try {
            final AppLogger.LocationReceiver receiver = new AppLogger.LocationReceiver() {
                @Override
                public final void onLocation(Location l) {
                    // The fix is copied before the waiter is woken, so it reads the fix. Notifies
                    // on every call, including null, so a failed attempt does not hold the waiter
                    // for its full timeout.
                    if (l != null) {
                        location.setLatitude(l.getLatitude());
                        location.setLongitude(l.getLongitude());
                    }
                    synchronized (GpsLocator.this) {
                        GpsLocator.this.notify();
                    }
                }
            };
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                receiver.onLocation(null);
                return;
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                try {
                    // With a null looper the callback arrives on the calling thread's looper,
                    // which is the main thread because this runnable is posted there.
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    // a single fix is passed on to the receiver
                    locationManager.requestSingleUpdate(criteria, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location l) {
                            receiver.onLocation(l);
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }
                    }, null);
                    // No notify yet: the listener notifies once the fix arrives.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            receiver.onLocation(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
