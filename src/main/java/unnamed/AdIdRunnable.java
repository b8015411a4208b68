package unnamed;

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
            AdIdFetcher.AdIdInfo result = AdIdFetcher.fetch(manager.context);
            manager.adId = result.id;
            manager.optOut = result.optOut;

            manager.prefsEditor.putString("google_ad_id", manager.adId);
            manager.prefsEditor.putBoolean("opt_out_enabled", manager.optOut);

            manager.prefsEditor.commit();

        }
        catch (Exception e){


        }
    }
}
