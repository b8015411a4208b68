/*
 * Estimates the device position from visible cell towers using only the local database.
 * getLocation reads mcc, mnc and the cells array from the scan JSON. computeCellHashes turns each
 * cell into a 10-character key salted with the token, and queryTileLocations reads the stored
 * positions for those keys from TileData, bumping request counters as it goes. WifiLocator's
 * helpers then narrow the positions to their largest 500 m cluster and average them. Parsing and
 * database errors are caught, so callers see null or fewer matches instead of an exception.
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
 * Locate the client by Cell.
 */

public final class CellLocator {
    private final Context context;
    /**
     * Mixed into each hash, so one cell gives different keys under different tokens.
     */
    private final String token;
    private AppLogger log;

    public CellLocator(Context c, String token) {
        context = c;
        this.token = token;
        log = new AppLogger(c);
    }

    /**
     * Wraps each string in single quotes and joins them with d, so ["ab", "cd"] with ", " becomes
     * 'ab', 'cd'. Callers drop the result into a SQL IN (...) list. A null list gives null.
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
     * Reads every TileData row whose hash is in the list and turns each row that has a position
     * into a fix carrying the stored accuracy. It then increments requests_counter on the matched
     * TileData rows and their TileSummary rows. If anything throws, the fixes gathered so far are
     * returned.
     */
    private static List<LocationFix> queryTileLocations(List<String> hashes, Context context) {
        List<LocationFix> r = new ArrayList<LocationFix>();
        try {

            SQLiteDatabase db = new LocationDbHelper(context).getWritableDatabase();
            String hashList = joinQuoted(hashes, ", ");
            Cursor c = db.rawQuery("SELECT * FROM TileData WHERE hash IN (" + hashList + ")", null);

            for (int i = 0; c != null && i < c.getCount(); i++) {
                c.moveToNext();
                double latitude = c.getDouble(c.getColumnIndex("lat"));
                double longitude = c.getDouble(c.getColumnIndex("lon"));

                // A zero latitude or longitude is read as no position, so such rows give no fix.
                // This also skips points lying exactly on the equator or the prime meridian.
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
            // Each TileSummary row is raised by the number of matched rows in its tile. Matches in
            // tiles 7, 7 and 9 give rows (7, 2) and (9, 1), which add 2 to tile 7 and 1 to tile 9.
            c = db.rawQuery("SELECT tile_id, COUNT(*) AS coun FROM TileData WHERE hash IN (" +
                    hashList + ")  GROUP BY tile_id", null);
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToNext();
                db.execSQL("UPDATE TileSummary set requests_counter=requests_counter+" + c.getInt(c.getColumnIndex
                        ("coun")) + " where id=" + c.getInt(c.getColumnIndex("tile_id")));
            }
            c.close();
            db.close();

        } catch (Exception e) {
            AppLogger.release();
        }
        return r;
    }

    /**
     * Each cell object with string cid and lac becomes the SHA-1 hex digest of
     * mcc-mnc-lac-cid-token, cut to characters 0–4 and 10–14. Entries that are not objects, lack
     * cid or lac, or fail hashing are skipped. A null mnc or mcc skips them all and gives an empty
     * list.
     */
    private List<String> computeCellHashes(JSONArray cells, String mnc, String mcc) {
        if (cells == null) {
            return null;
        }

        List<String> r = new ArrayList<String>();

        for (int i = 0; i < cells.length(); i++) {
            JSONObject cell = null;
            String cid = null;
            String lac = null;
            try {
                cell = cells.getJSONObject(i);
            } catch (JSONException jex) {
                jex.printStackTrace();
                AppLogger.release();
            }
            if (cell == null) {
                continue;
            }
            try {
                cid = cell.getString("cid");
                lac = cell.getString("lac");
            } catch (JSONException jex) {
                AppLogger.release();
            }
            if (cid == null || lac == null || mnc == null || mcc == null) {
                continue;
            }
            // hash
            String hash = null;
            try {
                hash = Sha1Hasher.sha1Hex(mcc + "-" + mnc + "-" + lac + "-" + cid + "-" + token);
            } catch (NoSuchAlgorithmException e) {
                AppLogger.release();
            } catch (UnsupportedEncodingException e) {

                AppLogger.release();
            }
            if (hash == null || hash.length() != 40) {
                continue;
            }
            // A digest starting 0123456789abcdef... yields the key 01234abcde.
            r.add(hash.substring(0, 5) + hash.substring(10, 15));
        }
        return r;
    }

    /**
     * Returns null for null input, missing mcc or mnc, a missing cells array, or no stored match.
     * Otherwise it returns the centroid of the largest cluster of matches.
     */
    public final LocationFix getLocation(JSONObject cellJson) {
        if (cellJson == null) {
            return null;
        }
        LocationFix reference = null;

        JSONArray cells = null;
        String mnc = null, mcc = null;
        try {
            if (cellJson.has("mcc") && cellJson.has("mnc"))
            {
                mnc = cellJson.getString("mnc");
                mcc = cellJson.getString("mcc");
            } else {
                return null;
            }
        } catch (JSONException jex) {

            // If reading fails, mnc and mcc stay null, so no cell is hashed and no position is
            // found.
            AppLogger.release();
        }


        try {
            cells = cellJson.getJSONArray("cells");
        } catch (JSONException jex) {

            AppLogger.release();
        }
        if (cells == null) {
            return null;
        }

        List<String> hashes = computeCellHashes(cells, mnc, mcc);

        List<LocationFix> tileLocations = queryTileLocations(hashes, context);

        if (tileLocations.isEmpty()) {
            return null;
        }
        // Keeping only the largest group within 500 m of its first fix stops a few distant entries
        // from pulling the centroid away.
        List<LocationFix> clusteredTileLocations = WifiLocator.clusterLocations(tileLocations);

        // centroid
        reference = WifiLocator.computeCentroid(clusteredTileLocations);


        return reference;

    }

}
