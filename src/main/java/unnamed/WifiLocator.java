/*
 * Estimates the device position from visible access points using the local database, in the same
 * steps as CellLocator. Each BSSID is normalized and hashed with the token into a 10-character
 * key, matching TileData rows give stored positions, and those positions are clustered and
 * averaged into one fix. The clustering, centroid and distance helpers here also serve cell
 * lookups. Each lookup increments request counters in TileData and TileSummary.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Locate the client by wifi.
 */

public final class WifiLocator {
    private static String TAG = "Wifi";
    private final Context context;
    /**
     * Salts every access-point hash, so one access point gives different keys under different
     * tokens.
     */
    private final String token;
    private AppLogger log = null;

    public WifiLocator(Context c, String token) {
        context = c;
        this.token = token;
        log = new AppLogger(c);
    }

    private static double toRadians(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * Return distance between two points (in meters).
     */

    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        // Spherical law of cosines in degrees, times 60 * 1.1515 miles per degree, then 1.609344
        // km per mile. Points one degree of latitude apart give about 111,190 m. Rounding can put
        // the cosine of two equal points just above 1, where acos has no value, so it is capped.
        double distance = Math.acos(Math.min(1.0, Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(lng1 - lng2)))) * 180 / Math.PI * 60 * 1.1515;
        // acos yields 0 to π radians, so the result runs from 0 to about 20,014 km, half the
        // Earth's circumference on this scale.
        return distance * 1.609344 * 1000;
    }

    /**
     * Quotes each key and joins them with d for the IN (...) lists below. A null list gives null.
     */
    private static String joinQuoted(List<String> strings, String d) {
        if (strings == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        boolean isFirst = true;
        for (String s : strings) {
            if (isFirst) {
                isFirst = false;
            } else {
                buf.append(d);
            }
            buf.append("'" + s + "'");
        }
        return buf.toString();
    }

    /**
     * Groups fixes lying within 500 m of a cluster's first fix and returns the largest group.
     */
    public static List<LocationFix> clusterLocations(List<LocationFix> fixes) {
        if (fixes == null) {
            return null;
        }

        List<List<LocationFix>> clusters = new ArrayList<List<LocationFix>>();
        // Each fix is compared only with each cluster's first fix and joins every cluster within
        // 500 m, so clusters can overlap. A fix with none in range seeds a new cluster. If
        // anything throws, the clusters built so far are kept. For example, A, then B 300 m from
        // A, then C 800 m from A gives [A, B] and [C].
        try {
            for (LocationFix l : fixes) {
                boolean found = false;
                for (List<LocationFix> c : clusters) {
                    LocationFix start = c.get(0);
                    if (distanceMeters(start.getLatitude(), start.getLongitude(), l.getLatitude(), l.getLongitude()) < 500) {
                        c.add(l);
                        found = true;
                    }
                }
                if (clusters.size() == 0 || !found) {
                    List<LocationFix> startWith = new ArrayList<LocationFix>();
                    startWith.add(l);
                    clusters.add(startWith);
                }

            }
        } catch (Exception e) {
        }

        // Happens only when the input is empty, and then the input comes back unchanged.
        if (clusters.isEmpty()) {
            return fixes;
        }

        int max = 0;
        int index = 0;
        for (int i = 0; i < clusters.size(); i++) {
            // The strict comparison keeps the earliest cluster when two are the same size.
            if (max < clusters.get(i).size()) {
                max = clusters.get(i).size();
                index = i;
            }
        }
        return clusters.get(index);
    }

    /**
     * Same query and counter updates as the cell lookup. Each TileData row for the keys with a
     * nonzero latitude and longitude becomes a fix with its stored accuracy. Any exception ends
     * the work and returns the fixes gathered so far.
     */
    private static List<LocationFix> queryWifiLocations(List<String> hashes, Context context) {
        List<LocationFix> r = new ArrayList<LocationFix>();
        try {

            SQLiteDatabase db = new LocationDbHelper(context).getWritableDatabase();
            String hashList = joinQuoted(hashes, ", ");
            Cursor c = db.rawQuery("SELECT * FROM TileData WHERE hash IN (" + hashList + ")", null);


            for (int i = 0; c != null && i < c.getCount(); i++) {
                c.moveToNext();
                double latitude = c.getDouble(c.getColumnIndex("lat"));
                double longitude = c.getDouble(c.getColumnIndex("lon"));

                if (latitude != 0 && longitude != 0) {
                    Location location = new Location("");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    location.setAccuracy(c.getFloat(c.getColumnIndex("accuracy")));
                    r.add(new LocationFix(location));
                }

            }
            c.close();
            db.execSQL("update TileData set requests_counter=requests_counter+1 WHERE hash IN (" +
                    hashList + ")");
            c = db.rawQuery("SELECT tile_id, COUNT(*) AS coun FROM TileData WHERE hash IN (" +
                    hashList + ")  GROUP BY tile_id", null);
            // Adds each tile's match count to its TileSummary row, so two matches in one tile add
            // 2.
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToNext();
                db.execSQL("UPDATE TileSummary set requests_counter=requests_counter+" + c.getInt(c.getColumnIndex
                        ("coun")) + " where id=" + c.getInt(c.getColumnIndex("tile_id")));
            }
            c.close();
            db.close();

        } catch (Exception ex) {

            AppLogger.release();
        }
        return r;
    }

    /**
     * Strips colons from each BSSID and lowercases it before hashing bssid-token, so
     * AA:BB:CC:DD:EE:FF and aabbccddeeff give the same key. The key is digest characters 0–4 and
     * 10–14. Entries that are not objects, lack a bssid or fail hashing are skipped.
     */
    private List<String> computeWifiHashes(JSONArray wifis) {
        if (wifis == null) {
            return null;
        }

        List<String> r = new ArrayList<String>();

        for (int i = 0; i < wifis.length(); i++) {
            JSONObject wifi = null;
            try {
                wifi = wifis.getJSONObject(i);
            } catch (JSONException jex) {

                AppLogger.release();
            }
            if (wifi == null) {
                continue;
            }
            String bssid = null;
            try {
                bssid = wifi.getString("bssid");
            } catch (JSONException jex) {

                AppLogger.release();
            }
            if (bssid == null) {
                continue;
            }
            // hash
            bssid = bssid.replaceAll(":", "");
            bssid = bssid.toLowerCase();
            String hash = null;
            try {
                hash = Sha1Hasher.sha1Hex(bssid + "-" + token);
            } catch (NoSuchAlgorithmException ex) {
                AppLogger.release();
            } catch (UnsupportedEncodingException ex) {
                AppLogger.release();
            }
            if (hash == null || hash.length() != 40) {
                continue;
            }
            r.add(hash.substring(0, 5) + hash.substring(10, 15));
        }

        return r;
    }

    /**
     * Weighted centroid of the fixes (the first one counts 16 times); accuracy is the largest distance to it.
     */
    public static LocationFix computeCentroid(List<LocationFix> in) {
        // Null input gives null, an empty list gives a fresh LocationFix, and a single fix is
        // returned as is, accuracy included.
        if (in == null) {
            return null;
        }
        if (in.size() == 0) {
            return new LocationFix("");
        } else if (in.size() == 1) {
            return in.get(0);
        } else {

            double x = 0.0;
            double y = 0.0;
            double z = 0.0;

            double totalWeight = 0.0;
            boolean isFirst = true;

            for (LocationFix ll1 : in) {
                // Each fix becomes a point on the unit sphere, so averaging works across the ±180°
                // longitude seam.
                double lat = Math.toRadians(ll1.getLatitude());
                double lon = Math.toRadians(ll1.getLongitude());

                double cosLat = Math.cos(lat);

                double weight;
                if (isFirst) {
                    isFirst = false;
                    // The first fix weighs 16 against 1 for each other fix. With two nearby fixes,
                    // the centroid lies about 1/17 of the way from the first to the second.
                    weight = 4 * 4;
                } else {
                    weight = 1;
                }

                totalWeight += weight;
                x += cosLat * Math.cos(lon) * weight;
                y += cosLat * Math.sin(lon) * weight;
                z += Math.sin(lat) * weight;

            }
            x = x / totalWeight;
            y = y / totalWeight;
            z = z / totalWeight;

            final double lon = Math.atan2(y, x);
            final double lat = Math.atan2(z, Math.sqrt(x * x + y * y));

            LocationFix cm = new LocationFix("");
            // Rounded to six decimal places of a degree, about 0.1 m of latitude.
            cm.setLatitude(Math.round(Math.toDegrees(lat) * 1e6) / 1e6);
            cm.setLongitude(Math.round(Math.toDegrees(lon) * 1e6) / 1e6);
            double r = 0.0;
            // Accuracy is the distance to the farthest input, so two fixes 170 m apart give about
            // 160 m.
            for (LocationFix ll1 : in) {
                double d = distanceMeters(ll1.getLatitude(), ll1.getLongitude(), cm.getLatitude(), cm
                        .getLongitude());
                if (d > r) {
                    r = d;
                }
            }
            cm.setAccuracy((float) r);
            return cm;
        }
    }

    /**
     * Null when the input is null, has no wifi array, or matches no stored position.
     */
    public final LocationFix getLocation(JSONObject wifiJson) {
        if (wifiJson == null) {
            return null;
        }
        LocationFix reference = null;

        JSONArray wifis = null;

        try {
            wifis = wifiJson.getJSONArray("wifi");
        } catch (JSONException jex) {

            AppLogger.release();
        }
        if (wifis == null) {
            return null;
        }

        // wifi hash
        List<String> hashes = computeWifiHashes(wifis);
        List<LocationFix> latlngs = queryWifiLocations(hashes, context);
        if (latlngs.isEmpty()) {
            return null;
        }
        // Clustering drops positions more than 500 m from the main group's first fix before
        // averaging.
        List<LocationFix> clusteredLatlngs = clusterLocations(latlngs);
        reference = computeCentroid(clusteredLatlngs);

        return reference;
    }

}
