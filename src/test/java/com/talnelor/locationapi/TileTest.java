/*
 * Runs the tile cache end to end under Robolectric against the LocationServer that Device.server
 * supplies. A location request arms an alarm, and firing it downloads zoom 18 access-point and
 * zoom 15 cell tiles into TileSummary and TileData. An empty answer stores no summary, and the ETR
 * receiver prunes stale summaries together with their tile rows. tileIdFor and TileBounds follow
 * slippy-map numbering. setUp gives each test a fresh server and granted permissions, and tearDown
 * stops that server.
 */
package com.talnelor.locationapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.talnelor.locationapi.Location.LocationAdapter;
import com.talnelor.locationapi.Location.UnwiredLocationListener;
import com.talnelor.locationapi.Receivers.ETR;

import locationserver.LocationServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.LocationDbHelper;
import unnamed.TileBounds;
import unnamed.TileDatabase;
import unnamed.TileId;
import unnamed.TileSummary;

@RunWith(RobolectricTestRunner.class)
public class TileTest {
    private AppCompatActivity activity;
    private LocationServer server;
    /**
     * Written by the location callback and polled by waitFor from the test thread; a local could
     * not be assigned from inside the anonymous listener.
     */
    private Location fix;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        server = Device.server(activity);
        Device.grantAll(activity.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void alarmAfterAFixStoresTheServersTilesOnce() throws Exception {
        Device.scan(activity, Device.CID, Device.AP_A, Device.AP_B);
        new LocationAdapter(activity, "tok").getLocation(new UnwiredLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                fix = location;
            }
        }, LocationAdapter.PRIORITY_BALANCED_POWER_ACCURACY);
        Device.waitFor(() -> fix != null);
        // After a fix the library arms an alarm about 15 s ahead; the 1000 ms tolerance absorbs
        // the time between scheduling and this read.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(15000, alarm.triggerAtTime - System.currentTimeMillis(), 1000);
        // Sending the alarm's PendingIntent runs the tile download at once instead of advancing
        // the clock.
        alarm.operation.send();
        // Three rows are expected: the two scanned access points at zoom 18 and the one cell at
        // zoom 15, as the counts below split them.
        Device.waitFor(() -> Device.count(activity, "SELECT COUNT(*) FROM TileData") == 3);

        TileId tile = TileSummary.tileIdFor(fix.getLatitude(), fix.getLongitude(), 18);
        LocationDbHelper helper = new LocationDbHelper(activity);
        // lat1/lon1 are the north-west corner (rowBound of y, colBound of x) and lat2/lon2 the
        // south-east one, taken from the next row and column.
        Cursor c = helper.getReadableDatabase()
                .rawQuery("SELECT x, y, lat1, lon1, lat2, lon2 FROM TileSummary WHERE zoom = 18", null);
        c.moveToFirst();
        assertEquals(tile.tileX, c.getInt(0));
        assertEquals(tile.tileY, c.getInt(1));
        assertEquals(TileBounds.rowBound(tile.tileY, 18), c.getDouble(2), 1e-9);
        assertEquals(TileBounds.colBound(tile.tileX, 18), c.getDouble(3), 1e-9);
        assertEquals(TileBounds.rowBound(tile.tileY + 1, 18), c.getDouble(4), 1e-9);
        assertEquals(TileBounds.colBound(tile.tileX + 1, 18), c.getDouble(5), 1e-9);
        c.close();
        helper.close();
        assertEquals(2, Device.count(activity, "SELECT COUNT(*) FROM TileData WHERE zoom = 18"));
        assertEquals(1, Device.count(activity, "SELECT COUNT(*) FROM TileData WHERE zoom = 15 AND lat = 60.1699 AND lon = 24.9383 AND accuracy = 1000"));

        // The server now knows one more access point there, but a stored tile is not asked for again.
        server.addAccessPoint("12:34:56:78:9a:bc", 60.17, 24.938, 20);
        alarm.operation.send();
        // Idling the main looper runs what the alarm posted there, and the fixed sleep gives any
        // background download time to finish; a waitFor could not prove that nothing new arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        // Still three rows: the stored summary for this tile stops a new request, which would
        // otherwise have brought in the added access point.
        assertEquals(3, Device.count(activity, "SELECT COUNT(*) FROM TileData"));
    }

    @Test
    public void emptyTileAnswerStoresNothing() throws Exception {
        // The zoom 15 tile holds the cell; the zoom 18 tile there holds no access point.
        Device.fireTileAlarm(activity, 60.1730, 24.9330);
        // Waiting for the zoom 15 summary shows the alarm's work has run; the extra 500 ms lets
        // the zoom 18 request be answered with the server's "empty tile" status before checking
        // that it left no summary row.
        Device.waitFor(() -> Device.count(activity, "SELECT COUNT(*) FROM TileSummary WHERE zoom = 15") == 1);
        Thread.sleep(500);
        assertEquals(0, Device.count(activity, "SELECT COUNT(*) FROM TileSummary WHERE zoom = 18"));
    }

    @Test
    public void pruneDropsTilesLastRequestedOver10DaysAgoWithUnder10Requests() throws Exception {
        SQLiteDatabase db = new LocationDbHelper(activity).getWritableDatabase();
        TileDatabase tiles = new TileDatabase(db, activity);
        // One access-point entry in the server's answer format (h, l, ln, a), so each summary gets
        // a TileData row that is pruned or kept along with it.
        JSONArray entry = new JSONArray().put(new JSONObject().put("h", "0123456789").put("l", 60.1).put("ln", 24.9).put("a", 30));
        // Age of last request and request counter per summary: only the first (older than 10 days,
        // fewer than 10 requests) should go; the second has exactly 10 requests and the third is
        // exactly 10 days old, so both edges are kept.
        String[][] cases = {{"-11 days", "9"}, {"-11 days", "10"}, {"-10 days", "0"}};
        long[] ids = new long[cases.length];
        for (int i = 0; i < cases.length; i++) {
            ids[i] = TileSummary.insertSummary(new TileSummary(i, i, 18, 0, 0, 0, 0), db);
            // SQLite's DATETIME('now', '-11 days') back-dates the row; the modifier string is
            // bound like any other argument.
            db.execSQL("UPDATE TileSummary SET last_request_date = DATETIME('now', ?), requests_counter = ? WHERE id = ?",
                    new Object[]{cases[i][0], cases[i][1], ids[i]});
            tiles.insertTiles(entry, ids[i], 18);
        }
        db.close();
        // The receiver is called directly with an empty Intent, so pruning must not depend on the
        // intent's action or extras.
        new ETR().onReceive(activity, new Intent());
        // Sums of ids check which rows survive in one query: with ids 1, 2 and 3, only the last
        // two together make 5. The TileData sum shows that the pruned summary's tile rows go with
        // it.
        assertEquals(ids[1] + ids[2], Device.count(activity, "SELECT SUM(id) FROM TileSummary"));
        assertEquals(ids[1] + ids[2], Device.count(activity, "SELECT SUM(tile_id) FROM TileData"));
    }

    @Test
    public void tileNumbersAndBoundsFollowTheSlippyMapScheme() {
        // x = floor((lon + 180) / 360 · 2^z): (24.9384 + 180) / 360 · 262144 ≈ 149231.5, which
        // gives 149231. y counts down from the north edge, so southern latitudes give y above
        // 2^(z−1), as 19744 > 16384 at zoom 15.
        TileId helsinki = TileSummary.tileIdFor(60.1699, 24.9384, 18);
        assertEquals(149231, helsinki.tileX);
        assertEquals(75878, helsinki.tileY);
        // colBound(x, z) = x · 360 / 2^z − 180 is the tile's west edge: 11069 · 360 / 32768 − 180
        // = −58.3923, just west of −58.3816.
        assertEquals(24.937591552734375, TileBounds.colBound(149231, 18), 1e-12);
        // rowBound is the Web Mercator latitude of row y's top edge, atan(sinh(π(1 − 2y/2^z))), so
        // 60.17021 lies just north of 60.1699 and −34.59704 just north of −34.6037.
        assertEquals(60.17020786100726, TileBounds.rowBound(75878, 18), 1e-9);
        TileId buenosAires = TileSummary.tileIdFor(-34.6037, -58.3816, 15);
        assertEquals(11069, buenosAires.tileX);
        assertEquals(19744, buenosAires.tileY);
        assertEquals(-58.392333984375, TileBounds.colBound(11069, 15), 1e-12);
        assertEquals(-34.59704151614416, TileBounds.rowBound(19744, 15), 1e-9);
    }
}
