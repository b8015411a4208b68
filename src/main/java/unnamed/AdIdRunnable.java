/*
 * Runs the blocking advertising-id lookup off the calling thread, copies the id and limit-tracking
 * flag into the shared manager fields, and then saves both to the manager's preferences.
 */
package unnamed;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class AdIdRunnable implements Runnable {
    final AdIdManager manager;

    public AdIdRunnable(AdIdManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run()
    {
        try
        {
            // If this lookup throws, the catch below swallows the exception, and the fields and
            // stored preferences keep their previous values.
            AdvertisingIdClient.Info result = AdvertisingIdClient.getAdvertisingIdInfo(manager.context);
            manager.adId = result.getId();
            manager.optOut = result.isLimitAdTrackingEnabled();

            manager.prefsEditor.putString("google_ad_id", manager.adId);
            manager.prefsEditor.putBoolean("opt_out_enabled", manager.optOut);

            manager.prefsEditor.commit();

        }
        catch (Exception e){


        }
    }
}
