/*
 * Picks a location source from a provider code and returns a LocationFix or null. getLocation
 * dispatches to a GPS fix with a bounded wait, to wifi and cell scan data sent through ApiClient,
 * or to local lookups in WifiLocator and CellLocator. Scan JSON is fetched lazily and kept in
 * wifiJson and cellJson, so later calls on the same instance reuse the first scan. getMcc and
 * getMnc share the cell cache. The constructor also fills public tables linking priority levels to
 * provider codes and provider codes to permissions, which this class does not read itself.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.talnelor.locationapi.Location.LocationAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationClient {

    /**
     * Static, so each new instance overwrites the key for all instances. It is passed as the
     * hashing token to WifiLocator and CellLocator.
     */
    public static String apiKey;
    protected Context context;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    /**
     * Maps the provider codes used in getLocation to the permission names each one needs.
     */
    public HashMap<Integer, ArrayList<String>> permissionsByCode = new HashMap<Integer, ArrayList<String>>();
    /**
     * Indexed by LocationAdapter priority constants, with each row listing provider codes. The
     * priority constants must be below 110, and unassigned rows stay six zeros.
     */
    public int[][] codeRequirements;
    /**
     * Cached scan data. A null or empty object means nothing usable and triggers a new fetch on
     * next use.
     */
    private JSONObject wifiJson = null;
    private JSONObject cellJson = null;
    private ApiClient apiClient = null;
    private AppLogger log;

    public LocationClient(Context c, String token) {
        context = c;
        log = new AppLogger(context);
        apiKey = token;
        prefs = context.getSharedPreferences("com.talnelor.locationapi", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The assigned rows replace the default six-slot arrays, so their lengths range from one
        // to five.
        codeRequirements = new int[110][6];
        codeRequirements[LocationAdapter.PRIORITY_ONLYGPS] = new int[]{
                209
        };
        codeRequirements[LocationAdapter.PRIORITY_HIGH_ACCURACY] = new int[]{
                209,
                210,
                211,
                213,
                212
        };
        codeRequirements[LocationAdapter.PRIORITY_BALANCED_POWER_ACCURACY] = new int[]{
                210,
                211,
                212,
                213
        };
        codeRequirements[LocationAdapter.PRIORITY_LOW_POWER] = new int[]{
                210,
                212,
                222
        };
        codeRequirements[LocationAdapter.PRIORITY_NO_POWER] = new int[]{
                210,
                212
        };
        codeRequirements[LocationAdapter.PRIORITY_ONLY_OFFLINE] = new int[]{
                210,
                211,
                212
        };

        permissionsByCode.put(209, new ArrayList<String>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION)));
        permissionsByCode.put(
                213,
                new ArrayList<String>(
                        Arrays.asList(
                                Manifest.permission.INTERNET,
                                Manifest.permission.ACCESS_WIFI_STATE,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                )
        );
        permissionsByCode.put(212, new ArrayList<String>(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION)));
        permissionsByCode.put(211,
                new ArrayList<String>(
                        Arrays.asList(
                                Manifest.permission.ACCESS_WIFI_STATE,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                )
        );
        permissionsByCode.put(222,
                new ArrayList<String>(
                        Arrays.asList(
                                Manifest.permission.INTERNET,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                )
        );
        permissionsByCode.put(221,
                new ArrayList<String>(
                        Arrays.asList(
                                Manifest.permission.INTERNET,
                                Manifest.permission.ACCESS_WIFI_STATE,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                )
        );
    }

    /**
     * Collects scan data: 309 for wifi networks, 310 for cell info.
     */
    private JSONObject fetchJson(final int type) {

        // Type 309 puts the wifi scan under the key wifi, 310 returns the cell object as ApiClient
        // builds it, and any other type gives an empty object. A null wifi scan or a failed put
        // also leaves the object empty, which callers treat as no data.
        ApiClient xmitter = new ApiClient(context);
        JSONObject r = new JSONObject();
        switch (type) {

            case 309:
                try {
                    r.put("wifi", xmitter.getWifiJson());
                } catch (JSONException e1) {
                }
                break;

            case 310:
                r = xmitter.getCellJson();
                break;
        }
        return r;
    }

    /**
     * Get current location by GPS.
     *
     * @return Location if the request to GPS is successfully, otherwise null.
     */

    private LocationFix getGpsLocation() {
        LocationFix r = new LocationFix("");
        GpsLocator gpsl = new GpsLocator(context, r);
        // The request runs on the main looper while this thread waits, so this must be called off
        // the main thread. On the main thread the posted runnable could not run until this method
        // returned, and the wait would always time out.
        new Handler(Looper.getMainLooper()).post(gpsl);
        // Waits on the same object GpsLocator notifies, holding its monitor as wait requires.
        synchronized (gpsl) {
            try {
                gpsl.wait(5000);
            } catch (Exception e) {
                AppLogger.release();
            }
        }

        // A timed-out wait leaves both coordinates at zero, so a zero in either one is read as no
        // fix.
        return r.getLatitude() == 0 || r.getLongitude() == 0 ? null : r;
    }

    /**
     * Get current location by Wifi and Cell.
     *
     * @return Location if the request to API manager is successfully, otherwise
     * null.
     */

    private LocationFix getCombinedLocation() {
        // Fills whichever cache is empty before building one request from both.
        if (cellJson == null || cellJson.length() == 0) {
            cellJson = fetchJson(310);
        }
        if (wifiJson == null || wifiJson.length() == 0) {
            wifiJson = fetchJson(309);
        }

        JSONObject json = null;

        try {

            if (cellJson != null && cellJson.length() != 0) {
                // A copy made through toString, so adding wifi below does not alter the cached
                // cell object.
                json = new JSONObject(cellJson.toString());
            }
            if (wifiJson != null && wifiJson.length() != 0) {
                if (json == null) {
                    // With no cell data, the cached wifi object itself is sent.
                    json = wifiJson;
                } else {
                    // The request then carries the cell fields plus a wifi array.
                    json.put("wifi", wifiJson.getJSONArray("wifi"));
                }
            }

        } catch (JSONException e) {
            AppLogger.release();
        }
        // Created on first use and reused by later API lookups.
        if (apiClient == null) {
            apiClient = new ApiClient(context);
        }
        return json == null ? null : apiClient.getLocation(json);
    }

    /**
     * Mobile country code
     */

    public final int getMcc() {

        if (cellJson == null || cellJson.length() == 0) {
            // With no cached scan and no coarse-location permission, 0 is returned without
            // scanning.
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return 0;
            }
            cellJson = fetchJson(310);
        }
        int _mcc = 0;
        if (cellJson != null && cellJson.length() != 0) {
            try {
                // A missing or non-numeric mcc leaves 0.
                _mcc = cellJson.getInt("mcc");
            } catch (Exception ex) {
            }
        }
        return _mcc;
    }

    /**
     * Get current location.
     *
     * @param dataProvider the provider code
     * @return Location if the request is successfully, otherwise null.
     */

    public final LocationFix getLocation(int dataProvider) {
        // Each case tries one source and returns its fix, or null if that source failed. An
        // unknown code also returns null.
        LocationFix result = null;
        switch (dataProvider) {
            // GPS
            case 209:
                result = getGpsLocation();
                if (result != null) {
                    return result;
                }
                break;
            // wifi and cell through the API
            case 213:
                result = getCombinedLocation();
                if (result != null) {
                    return result;
                }
                break;
            // wifi through the API
            case 221:
                if (wifiJson == null || wifiJson.length() == 0) {
                    wifiJson = fetchJson(309);
                }
                if (wifiJson != null && wifiJson.length() != 0) {
                    if (apiClient == null) {
                        apiClient = new ApiClient(context);
                    }
                    result = apiClient.getLocation(wifiJson);
                }
                if (result != null) {
                    return result;
                }
                break;
            // wifi from the local database
            case 211:
                if (wifiJson == null || wifiJson.length() == 0) {
                    wifiJson = fetchJson(309);
                }
                if (wifiJson != null && wifiJson.length() != 0) {
                    // Looks the wifi scan up in the local database, salted with the shared apiKey.
                    result = new WifiLocator(context, apiKey).getLocation(wifiJson);
                }
                if (result != null) {
                    return result;
                }
                break;
            // cell through the API
            case 222:
                if (cellJson == null || cellJson.length() == 0) {
                    cellJson = fetchJson(310);
                }

                if (cellJson != null && cellJson.length() != 0) {
                    if (apiClient == null) {
                        apiClient = new ApiClient(context);
                    }
                    result = apiClient.getLocation(cellJson);
                }
                if (result != null) {
                    return result;
                }
                break;

            // cell from the local database
            case 212:
                if (cellJson == null || cellJson.length() == 0) {
                    cellJson = fetchJson(310);
                }

                if (cellJson != null && cellJson.length() != 0) {
                    // Local cell lookup, salted with the same shared apiKey.
                    result = new CellLocator(context, apiKey).getLocation(cellJson);
                }
                if (result != null) {
                    return result;
                }
                break;

        }
        return result;
    }

    /**
     * Mobile network code
     */
    public final int getMnc() {
        // Same caching and permission check as getMcc. Returns 0 when no value can be read.
        if (cellJson == null || cellJson.length() == 0) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return 0;
            }
            cellJson = fetchJson(310);
        }
        int _mnc = 0;
        if (cellJson != null && cellJson.length() != 0) {
            try {
                _mnc = cellJson.getInt("mnc");
            } catch (Exception ex) {
                AppLogger.release();
            }
        }

        return _mnc;
    }
}
