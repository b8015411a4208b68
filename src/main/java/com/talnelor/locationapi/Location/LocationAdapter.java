package com.talnelor.locationapi.Location;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.talnelor.locationapi.Receivers.FTR;
import com.talnelor.locationapi.Services.ListenerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

import unnamed.AdIdManager;
import unnamed.AdIdRunnable;
import unnamed.AppLogger;
import unnamed.LocationClient;
import unnamed.LocationFix;
import unnamed.PermissionUtils;

/**
 * Fragment that picks location providers by priority. It caches the last fix in shared preferences
 * for 30 seconds and, after a fresh fix, schedules a tile fetch through FTR.
 */
public class LocationAdapter extends Fragment {

    /**
     * These codes are used directly as indexes into client.codeRequirements, so every value up to
     * 106 must stay inside that array.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 101;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 103;
    public static final int PRIORITY_NO_POWER = 104;
    public static final int PRIORITY_ONLYGPS = 105;
    public static final int PRIORITY_ONLY_OFFLINE = 106;
    /**
     * Request code for the constructor's permission request; handleLocationPermissions matches on
     * it.
     */
    public static final int UNWIRED_LOCATION_PERMISSION = 144;
    public static final String USER_PRIORITY = "user_priority";
    private boolean locationPermissionGranted;
    private boolean locationPermissionDenied;
    private JSONObject cachedResponse = null;
    private JSONObject pendingResponse = null;
    private final int settingsRequestCode = 123;
    private UnwiredLocationListener locationListener = null;
    private AppLogger logger;
    protected Context context;
    private int priority;
    private String token;
    protected SharedPreferences preferences;
    protected SharedPreferences.Editor editor;
    protected boolean highAccuracyToOnlyGps = false;

    /**
     * On Android M and later, when fine location is not yet granted, context must be an
     * AppCompatActivity because it is cast to request the permission. A null or empty token keeps
     * whatever token was stored before.
     */
    public LocationAdapter(Context context, String token) {
        this.context = context;
        this.token = token;
        this.preferences = this.context.getSharedPreferences("com.talnelor.locationapi", Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();

        if (token != null && token.length() > 0) {
            this.editor.putString("token", token).apply();
        }

        this.priority = PRIORITY_BALANCED_POWER_ACCURACY;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions((AppCompatActivity) this.context,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, UNWIRED_LOCATION_PERMISSION);
        }
        logger = new AppLogger(context);
        AdIdManager adIdManager = new AdIdManager(this.context);
        // The running state is read before the check thread starts, and the broadcast is sent only
        // if ListenerService was not running at that moment.
        boolean listenerRunning = adIdManager.isServiceRunning(ListenerService.class);
        Thread serviceThread = new Thread(new AdIdRunnable(adIdManager));
        serviceThread.start();
        if (!listenerRunning) {
            Intent callServiceOnLogin = new Intent();
            callServiceOnLogin.putExtra("token", token);
            callServiceOnLogin.setAction("ON_BOOT_RECEIVER");
            // Only this app's own receiver gets the token.
            callServiceOnLogin.setPackage(this.context.getPackageName());
            this.context.sendBroadcast(callServiceOnLogin);
        }
    }

    /**
     * Only the three cached-fix keys are removed, so the next location call queries providers
     * again.
     */
    public void clearCache() {
        editor.remove("last_known_location");
        editor.remove("last_known_location_time");
        editor.remove("last_known_location_accuracy");
        editor.apply();
    }

    /**
     * Delivery is posted to the main looper because getLocation reports from a background thread.
     * A null location or a missing listener drops the call without a callback.
     */
    private void notifyListener(final Location location) {
        if (locationListener != null && location != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    locationListener.onLocationChanged(location);
                }
            });
        }
    }

    /**
     * Synchronous. On a cache miss it queries providers on the caller's thread. A fix stored at t
     * is served until t+29999 ms; at t+30000 it is fetched again.
     */
    public Location getLastLocation() {
        Location location = null;
        String lastLocationString = preferences.getString("last_known_location", null);
        if (lastLocationString != null) {
            // A missing time reads as 0, which makes the age huge and skips the cache.
            Long lastLocationTime = preferences.getLong("last_known_location_time", 0L);
            float lastLocationAccuracy = preferences.getFloat("last_known_location_accuracy", 0f);

            if ((System.currentTimeMillis() - lastLocationTime) < 30000L) {
                String[] latLon = lastLocationString.split(",");
                // The cache holds "lat,lon"; any other shape falls through to a provider query.
                if (latLon.length == 2) {
                    location = new LocationFix("");
                    location.setLatitude(Double.parseDouble(latLon[0]));
                    location.setLongitude(Double.parseDouble(latLon[1]));
                    location.setAccuracy(lastLocationAccuracy);
                    return location;
                }
            }
        }

        LocationClient client = new LocationClient(context, token);
        int priorityOrder[];

        // Always uses the PRIORITY_ONLY_OFFLINE order, whatever priority is set.
        priorityOrder = client.codeRequirements[PRIORITY_ONLY_OFFLINE];
        priorityOrder = resolveProviderOrder(client, priorityOrder, true);
        // Null means providers needed permissions and a request was started on M and later.
        if (priorityOrder == null) {
            return null;
        }
        for (int dataProvider : priorityOrder) {
            location = client.getLocation(dataProvider);
            if (location == null) {
                continue;
            }
            // The first provider that returns a fix wins and refreshes all three cache keys.
            editor.putString("last_known_location", location.getLatitude() + "," + location.getLongitude());
            editor.putLong("last_known_location_time", System.currentTimeMillis());
            editor.putFloat("last_known_location_accuracy", location.getAccuracy());
            editor.apply();
            break;
        }


        return location;
    }

    public Location getLocation(UnwiredLocationListener locationListener) {
        this.setLocationListener(locationListener);
        return getLocation();
    }

    /**
     * An invalid priority is ignored, and the previous priority is used.
     */
    public Location getLocation(UnwiredLocationListener locationListener, int priority) {
        this.setPriority(priority);
        return getLocation(locationListener);
    }

    /**
     * Without a listener this is getLastLocation. With one, a worker thread reports to the
     * listener later, while this call also returns getLastLocation at once.
     */
    public Location getLocation() {
        if (locationListener == null) {
            return getLastLocation();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Use a recent cached location first, unless high accuracy is requested
                String lastLocationString;
                boolean foundInCache = false;
                boolean cacheEnabled = false;
                lastLocationString = preferences.getString("last_known_location", null);
                int priority = getPriority();
                // 0 cannot come from setPriority; the worker stops without a callback.
                if (priority == 0) {
                    return;
                }
                else if(priority == PRIORITY_HIGH_ACCURACY && highAccuracyToOnlyGps){
                    priority = PRIORITY_ONLYGPS;
                }
                // High accuracy always skips the cache and asks providers.
                cacheEnabled = (lastLocationString != null && priority != PRIORITY_HIGH_ACCURACY);
                if (cacheEnabled) {
                    Long lastLocationTime = preferences.getLong("last_known_location_time", 0L);
                    float lastLocationAccuracy = preferences.getFloat("last_known_location_accuracy", 0f);

                    if ((System.currentTimeMillis() - lastLocationTime) < 30000L) {
                        String[] latLon = lastLocationString.split(",");
                        if (latLon.length == 2) {
                            Location location = new LocationFix("");
                            location.setLatitude(Double.parseDouble(latLon[0]));
                            location.setLongitude(Double.parseDouble(latLon[1]));
                            location.setAccuracy(lastLocationAccuracy);
                            notifyListener(location);
                            foundInCache = true;
                        }
                    }
                }


                if (foundInCache) {
                    return;
                }

                LocationClient client = new LocationClient(context, token);
                // get The priority order to start from
                int priorityOrder[] = client.codeRequirements[priority];
                priorityOrder = resolveProviderOrder(client, priorityOrder, true);
                if (priorityOrder == null) {
                    return;
                }


                // try getting location using priorityOrder from top to bottom
                Location location = null;
                for (int dataProvider : priorityOrder) {
                    boolean schedule = false;
                    location = client.getLocation(dataProvider);
                    if (location == null) {
                        continue;
                    }
                    editor.putString("last_known_location", location.getLatitude() + "," + location.getLongitude());
                    editor.putLong("last_known_location_time", System.currentTimeMillis());
                    editor.putFloat("last_known_location_accuracy", location.getAccuracy());
                    editor.apply();
                    // Tile fetches are scheduled only for 101 and 102.
                    if (priority == PRIORITY_HIGH_ACCURACY) {
                        schedule = true;
                    }
                    if (priority == PRIORITY_BALANCED_POWER_ACCURACY) {
                        schedule = true;
                    }

                    if (schedule) {
                        int mcc = client.getMcc();
                        int mnc = client.getMnc();
                        Intent intent = new Intent(context, FTR.class);
                        intent.putExtra("priority", priority);
                        intent.putExtra("DataProvider", dataProvider);
                        intent.putExtra("lat", location.getLatitude());
                        intent.putExtra("lon", location.getLongitude());
                        intent.putExtra("mcc", mcc);
                        intent.putExtra("mnc", mnc);
                        intent.putExtra("token", token);
                        // The alarm fires 15 s after the fix. All alarms share request code 100
                        // with FLAG_UPDATE_CURRENT, so a newer fix replaces the extras and time of
                        // a pending one.
                        long triggerAtMillis = System.currentTimeMillis() + 15000;
                        int requestCode = 100;
                        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pIntent);

                    }
                    break;
                }
                // If every provider returned null, notifyListener drops it and no callback
                // happens.
                notifyListener(location);
            }
        }).start();

        return getLastLocation();
    }

    public int getPriority() {
        return priority;
    }

    public void handleLocationPermissions(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case UNWIRED_LOCATION_PERMISSION: {
                if (!PermissionUtils.isGranted(permissions, grantResults,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Remember that the fine location permission was refused.
                    locationPermissionDenied = true;
                } else {
                    // Lets later requests go on with the providers whose permissions are granted.
                    locationPermissionGranted = true;
                }
            }
        }
    }

    public String getToken() {
        return token;
    }

    public boolean isLocationPermissionGranted() {
        return locationPermissionGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 101: {
                if (!PermissionUtils.isGranted(permissions, grantResults,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Remember that the fine location permission was refused.
                    locationPermissionDenied = true;
                }
            }
        }
    }

    public void setHighAccuracyToOnlyGps(boolean highAccuracyToOnlyGps) {
        this.highAccuracyToOnlyGps = highAccuracyToOnlyGps;
    }

    public void setLocationListener(UnwiredLocationListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * PRIORITY_ONLYGPS is not accepted here; it is reached only through setHighAccuracyToOnlyGps.
     * Returns false and keeps the old priority for other values.
     */
    public boolean setPriority(int priority) {
        boolean isValid = false;
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_LOW_POWER:
            case PRIORITY_NO_POWER:
            case PRIORITY_ONLY_OFFLINE:
                isValid = true;
                break;
        }
        if (isValid) this.priority = priority;
        return isValid;
    }

    /**
     * Drops every provider with an ungranted permission and keeps the order of the rest. On M and
     * later, with listen set and permissions missing, it requests them and returns null unless
     * locationPermissionGranted is set.
     */
    private int[] resolveProviderOrder(LocationClient client, int[] priorityOrder, Boolean listen) {
        // The unfiltered order is kept for the retry because priorityOrder is replaced by each
        // removal.
        int[] userPriorityOrder = Arrays.copyOf(priorityOrder, priorityOrder.length);
        //filter priorityOrder to take care of permissions.
        Set<String> permissionsRequired = new TreeSet<String>();
        List<Integer> removedCheckProviders = new ArrayList<Integer>();// providers to drop because a permission is missing
        for (int dataProvider : priorityOrder) {
            ArrayList<String> permissions = client.permissionsByCode.get(dataProvider);
            if (permissions != null) {
                for (String permission : permissions) {
                    if (this.context.checkCallingOrSelfPermission(permission) !=
                            PackageManager
                                    .PERMISSION_GRANTED) {
                        permissionsRequired.add(permission);
                        // A provider missing several permissions is removed only once.
                        if (!removedCheckProviders.contains(dataProvider)) {
                            removedCheckProviders.add(dataProvider);
                        }
                    }
                }

            }

        }


        for (Integer dataProvider : removedCheckProviders) {
            priorityOrder = removeProvider(priorityOrder, dataProvider);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && listen && permissionsRequired.size() > 0) {
            String[] permissions = new String[permissionsRequired.size()];
            int i = 0;
            for (String s : permissionsRequired) {
                permissions[i] = s;
                i++;
            }

            // The request code is the number of permissions requested; for example, 2 missing
            // gives code 2.
            ActivityCompat.requestPermissions((Activity) this.context, permissions, i);
            priorityOrder = null;
            if (locationPermissionGranted) {
                // listen is false, so the retry can never start another request.
                priorityOrder = resolveProviderOrder(client, userPriorityOrder, false);
            }
        }
        return priorityOrder;
    }

    /**
     * Precondition: dataProvider occurs exactly once in oldArray. If it is absent, the copy
     * overruns the shorter array and throws.
     */
    private static int[] removeProvider(int[] oldArray, int dataProvider) {
        int[] newArray = new int[oldArray.length - 1];

        int k = 0;

        for (int num : oldArray) {
            if (num == dataProvider)
                continue;

            newArray[k] = num;
            k++;
        }

        return newArray;
    }

}
