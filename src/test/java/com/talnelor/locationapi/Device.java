package com.talnelor.locationapi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.talnelor.locationapi.Receivers.FTR;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import locationserver.LocationServer;

import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;

import unnamed.LocationDbHelper;

/**
 * The device and the location server that the tests run the library against: two access points
 * and a cell of network 244-05 inside one zoom 18 tile in Helsinki.
 */
final class Device {
    static final String AP_A = "00:11:22:33:44:55", AP_B = "66:77:88:99:aa:bb";
    static final int CID = 20001;

    static LocationServer server(Context context) throws Exception {
        LocationServer server = new LocationServer()
                .addAccessPoint(AP_A, 60.1698, 24.9380, 25)
                .addAccessPoint(AP_B, 60.1700, 24.9385, 30)
                .addCell(244, 5, 1001, CID, 60.1699, 24.9383, 1000);
        context.getSharedPreferences("com.talnelor.locationapi", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.start()).apply();
        return server;
    }

    /** The wifi scan sees the given access points; cid 0 means no cell. */
    static void scan(Context context, int cid, String... bssids) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String bssid : bssids) {
            ScanResult r = new ScanResult();
            r.BSSID = bssid;
            r.frequency = 2437;
            results.add(r);
        }
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("24405");
        List<CellInfo> cells = new ArrayList<CellInfo>();
        if (cid != 0) {
            cells.add(CellInfoGsmBuilder.newBuilder()
                    .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(1001).setCid(cid).build()).build());
        }
        shadowOf(telephony).setAllCellInfo(cells);
    }

    static void grantAll(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET);
    }

    /** Runs the main looper until done answers true, for ten seconds at most. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** Fires FTR as the adapter's alarm does after a fix at 102 on network 244-05. */
    static void fireTileAlarm(Context context, double lat, double lon) {
        Intent intent = new Intent(context, FTR.class);
        intent.putExtra("priority", 102);
        intent.putExtra("DataProvider", 213);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("mcc", 244);
        intent.putExtra("mnc", 5);
        intent.putExtra("token", "tok");
        context.sendBroadcast(intent);
    }

    /** Stores the tiles around the emitters, as FTR does, and waits for both. */
    static void storeTiles(final Context context) throws Exception {
        fireTileAlarm(context, 60.1699, 24.9383);
        waitFor(() -> count(context, "SELECT COUNT(*) FROM TileData") == 3);
    }

    static long count(Context context, String sql) {
        LocationDbHelper helper = new LocationDbHelper(context);
        try {
            return DatabaseUtils.longForQuery(helper.getReadableDatabase(), sql, null);
        } finally {
            helper.close();
        }
    }
}
