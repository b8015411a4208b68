package com.talnelor.locationapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sun.net.httpserver.HttpServer;
import com.talnelor.locationapi.Location.LocationAdapter;
import com.talnelor.locationapi.Location.UnwiredLocationListener;
import com.talnelor.locationapi.Services.ListenerService;

import java.net.InetSocketAddress;
import java.util.Collections;

import locationserver.LocationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import unnamed.PermissionUtils;

@RunWith(RobolectricTestRunner.class)
public class LocationAdapterTest {
    private AppCompatActivity activity;
    private SharedPreferences prefs;
    private LocationServer server;
    private Location fix;
    private Thread fixThread;
    private final UnwiredLocationListener listener = new UnwiredLocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            fix = location;
            fixThread = Thread.currentThread();
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        prefs = activity.getSharedPreferences("com.talnelor.locationapi", Context.MODE_PRIVATE);
        server = Device.server(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The device's advertising-ID service: a user who has limited ad tracking. */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", true);
        }
    }

    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class)
    public void setUpStoresTokenAsksPermissionAndStartsTheListener() throws Exception {
        new LocationAdapter(activity, "tok");
        assertEquals("tok", prefs.getString("token", null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LocationAdapter.UNWIRED_LOCATION_PERMISSION, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        Device.waitFor(() -> prefs.contains("opt_out_enabled"));
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", prefs.getString("google_ad_id", null));
        assertTrue(prefs.getBoolean("opt_out_enabled", false));
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("ON_BOOT_RECEIVER", broadcast.getAction());
        assertEquals("tok", broadcast.getStringExtra("token"));
        assertEquals(activity.getPackageName(), broadcast.getPackage());

        // With ListenerService running, no second broadcast is sent.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(activity, ListenerService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        new LocationAdapter(activity, "tok");
        assertEquals(1, shadowOf(activity.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void gpsOnlyFixReachesTheListenerOnTheMainLooper() throws Exception {
        Device.grantAll(activity.getApplication());
        final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(48.2);
        gps.setLongitude(16.37);
        LocationAdapter adapter = new LocationAdapter(activity, "tok");
        adapter.setHighAccuracyToOnlyGps(true);
        adapter.getLocation(listener, LocationAdapter.PRIORITY_HIGH_ACCURACY);
        Device.waitFor(() -> {
            shadowOf(locationManager).simulateLocation(gps);
            return fix != null;
        });
        assertEquals(48.2, fix.getLatitude(), 0);
        assertEquals(16.37, fix.getLongitude(), 0);
        assertSame(Looper.getMainLooper().getThread(), fixThread);
    }

    @Test
    public void lastLocationComesFromStoredTilesAndIsCachedUntilCleared() throws Exception {
        Device.grantAll(activity.getApplication());
        Device.storeTiles(activity);
        Device.scan(activity, Device.CID, Device.AP_A, Device.AP_B);
        LocationAdapter adapter = new LocationAdapter(activity, "tok");
        // Wifi wins over the cell: the centroid of both access points, the first one weighted 16.
        Location wifi = adapter.getLastLocation();
        assertEquals(60.169812, wifi.getLatitude(), 1e-9);
        assertEquals(24.938029, wifi.getLongitude(), 1e-9);

        Device.scan(activity, Device.CID);
        assertEquals(wifi.getLatitude(), adapter.getLastLocation().getLatitude(), 0);
        adapter.clearCache();
        Location cell = adapter.getLastLocation();
        assertEquals(60.1699, cell.getLatitude(), 1e-9);
        assertEquals(24.9383, cell.getLongitude(), 1e-9);

        // A scan that matches no stored tile gives no fix.
        Device.scan(activity, 20002, "de:ad:be:ef:00:01");
        adapter.clearCache();
        assertNull(adapter.getLastLocation());
    }

    @Test
    public void cachedFixIsServedForUnder30Seconds() {
        Device.grantAll(activity.getApplication());
        LocationAdapter adapter = new LocationAdapter(activity, "tok");
        prefs.edit().putString("last_known_location", "1.5,2.5")
                .putLong("last_known_location_time", System.currentTimeMillis() - 29000).apply();
        assertEquals(2.5, adapter.getLastLocation().getLongitude(), 0);
        prefs.edit().putLong("last_known_location_time", System.currentTimeMillis() - 30000).apply();
        assertNull(adapter.getLastLocation());
    }

    @Test
    public void onlineCellPriorityAsksTheServer() throws Exception {
        Device.grantAll(activity.getApplication());
        Device.scan(activity, Device.CID);
        new LocationAdapter(activity, "tok").getLocation(listener, LocationAdapter.PRIORITY_LOW_POWER);
        Device.waitFor(() -> fix != null);
        assertEquals(60.1699, fix.getLatitude(), 1e-9);
        assertEquals(24.9383, fix.getLongitude(), 1e-9);
        assertEquals(1000, fix.getAccuracy(), 0);
    }

    @Test
    public void anAnswerThatDoesNotDecryptPassesOnToTheNextProvider() throws Exception {
        Device.grantAll(activity.getApplication());
        Device.storeTiles(activity);
        Device.scan(activity, Device.CID);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            exchange.sendResponseHeaders(502, 11);
            exchange.getResponseBody().write("Bad Gateway".getBytes());
            exchange.close();
        });
        gateway.start();
        prefs.edit().putString("server_url", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/").apply();
        // 213 gets the error page; 212 then finds the cell in the stored tiles.
        new LocationAdapter(activity, "tok").getLocation(listener, LocationAdapter.PRIORITY_HIGH_ACCURACY);
        Device.waitFor(() -> fix != null);
        gateway.stop(0);
        assertEquals(60.1699, fix.getLatitude(), 1e-9);
    }

    @Test
    public void highAccuracySkipsTheCache() throws Exception {
        Device.grantAll(activity.getApplication());
        Device.scan(activity, 0, Device.AP_A, Device.AP_B);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationAdapter adapter = new LocationAdapter(activity, "tok");
        prefs.edit().putString("last_known_location", "1.5,2.5").putLong("last_known_location_time", System.currentTimeMillis()).apply();
        adapter.getLocation(listener, LocationAdapter.PRIORITY_BALANCED_POWER_ACCURACY);
        Device.waitFor(() -> fix != null);
        assertEquals(1.5, fix.getLatitude(), 0);

        fix = null;
        adapter.getLocation(listener, LocationAdapter.PRIORITY_HIGH_ACCURACY);
        Device.waitFor(() -> fix != null);
        assertEquals(60.1699, fix.getLatitude(), 1e-9);
        assertEquals(24.93825, fix.getLongitude(), 1e-9);
    }

    @Test
    public void setPriorityRefusesOtherCodesAndKeepsTheOldOne() {
        LocationAdapter adapter = new LocationAdapter(activity, "tok");
        assertTrue(adapter.setPriority(LocationAdapter.PRIORITY_NO_POWER));
        assertFalse(adapter.setPriority(LocationAdapter.PRIORITY_ONLYGPS));
        assertFalse(adapter.setPriority(107));
        assertEquals(LocationAdapter.PRIORITY_NO_POWER, adapter.getPriority());
    }

    @Test
    public void providerWithoutItsPermissionIsDroppedAndThePermissionRequested() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationAdapter adapter = new LocationAdapter(activity, "tok");
        assertNull(adapter.getLastLocation());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_WIFI_STATE}, request.requestedPermissions);
        assertEquals(1, request.requestCode);
    }

    @Test
    public void permissionResultIsReadForTheAskedPermission() {
        String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        assertFalse(PermissionUtils.isGranted(asked, results, Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(PermissionUtils.isGranted(asked, results, Manifest.permission.ACCESS_COARSE_LOCATION));
        assertFalse(PermissionUtils.isGranted(asked, results, Manifest.permission.INTERNET));
    }
}
