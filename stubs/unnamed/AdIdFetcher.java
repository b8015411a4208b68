package unnamed;

import android.content.Context;

/**
 * Stand-in for the device's advertising-ID service, which this build cannot reach. It answers as
 * that service does for a user who has opted out of ad personalisation: the zeroed ID.
 */
public final class AdIdFetcher {

    public static final class AdIdInfo {
        public final String id;
        public final boolean optOut;

        AdIdInfo(String id, boolean optOut) {
            this.id = id;
            this.optOut = optOut;
        }
    }

    public static AdIdInfo fetch(Context context) {
        return new AdIdInfo("00000000-0000-0000-0000-000000000000", true);
    }
}
