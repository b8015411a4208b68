/*
 * Holds the advertising id and limit-tracking flag that a background runnable fills in, plus a
 * preferences editor opened once at construction so every write goes to the same private store. It
 * also reports whether a given service class appears among the running services.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

public final class AdIdManager {
	/**
	 * Stays null until a runnable stores a looked-up value.
	 */
	String adId = null;
    Context context;
    boolean optOut = false;
	private final SharedPreferences prefs;
	final SharedPreferences.Editor prefsEditor;
	public AdIdManager(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("com.talnelor.locationapi", Context.MODE_PRIVATE);
        this.prefsEditor = prefs.edit();
    }

    public final boolean isServiceRunning(Class<?> serviceClass)
  {
    ActivityManager activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager == null) {
      return false;
    }
    // Integer.MAX_VALUE asks for every running service. The loop returns true on the first entry
    // whose class name equals the requested class's fully qualified name, and returns false once
    // the list runs out, including when it is empty.
    Iterator<ActivityManager.RunningServiceInfo> iterator = activityManager.getRunningServices(Integer.MAX_VALUE).iterator();

    for (;;)
    {
        if (!iterator.hasNext()) {
            return false;
        }
        if (!serviceClass.getName().equals(iterator.next().service.getClassName())) {
            continue;
        }
      return true;
    }
  }

}
