package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.talnelor.locationapi.Location.LocationAdapter;
import com.talnelor.locationapi.Location.UnwiredLocationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import locationserver.LocationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;

/**
 * A host app: it starts the library in Robolectric as an app on a device would, with a wifi and
 * cell scan, and the location-server stand-in in place of the real server.
 * Run it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();

        // The location server stand-in knows two access points and one cell in Helsinki.
        LocationServer server = new LocationServer()
                .addAccessPoint("00:11:22:33:44:55", 60.1698, 24.9380, 25)
                .addAccessPoint("66:77:88:99:aa:bb", 60.1700, 24.9385, 30)
                .addCell(244, 5, 1001, 20001, 60.1699, 24.9383, 1000);
        activity.getSharedPreferences("com.talnelor.locationapi", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.start()).apply();

        // What the device sees: a wifi scan and the cell it is camped on.
        List<ScanResult> scan = new ArrayList<ScanResult>();
        for (String bssid : new String[]{"00:11:22:33:44:55", "66:77:88:99:aa:bb"}) {
            ScanResult r = new ScanResult();
            r.BSSID = bssid;
            r.SSID = "cafe";
            r.frequency = 2437;
            r.level = -60;
            scan.add(r);
        }
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("24405");
        shadowOf(telephony).setAllCellInfo(Arrays.<CellInfo>asList(CellInfoGsmBuilder.newBuilder()
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(1001).setCid(20001).build()).build()));

        LocationAdapter adapter = new LocationAdapter(activity, "example-token");
        System.out.println("adapter asks for: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The user grants the location permissions.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET);

        final Location[] fix = new Location[1];
        adapter.getLocation(new UnwiredLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                fix[0] = location;
            }
        }, LocationAdapter.PRIORITY_BALANCED_POWER_ACCURACY);
        for (int i = 0; i < 200 && fix[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("getLocation fix: " + fix[0]);

        // The adapter scheduled a tile download; fire it now rather than in 15 s.
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The tiles arrive in the background; ask offline until they are there.
        Location offline = null;
        for (int i = 0; i < 50 && offline == null; i++) {
            Thread.sleep(200);
            adapter.clearCache();
            offline = adapter.getLastLocation();
        }
        System.out.println("getLastLocation offline: " + offline);
        server.stop();
    }
}
