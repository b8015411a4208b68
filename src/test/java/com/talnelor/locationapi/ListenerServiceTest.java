package com.talnelor.locationapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.talnelor.locationapi.Location.LocationAdapter;
import com.talnelor.locationapi.Receivers.ETR;
import com.talnelor.locationapi.Services.ListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.LocationDbHelper;

@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void adaptersBroadcastStartsTheServiceWithTheToken() {
        new LocationAdapter(Robolectric.buildActivity(AppCompatActivity.class).get(), "tok");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ListenerService.class.getName(), started.getComponent().getClassName());
        assertEquals("tok", started.getStringExtra("token"));
    }

    @Test
    public void passiveFixesAreRecordedWithTheScanUntilTheServiceStops() {
        Device.grantAll(app);
        Device.scan(app, Device.CID, Device.AP_A);
        ServiceController<ListenerService> service = Robolectric.buildService(ListenerService.class).create().startCommand(0, 1);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(60.17);
        gps.setLongitude(24.94);
        gps.setAccuracy(12);
        shadowOf(locationManager).simulateLocation(gps);
        shadowOf(Looper.getMainLooper()).idle();

        LocationDbHelper helper = new LocationDbHelper(app);
        Cursor c = helper.getReadableDatabase()
                .rawQuery("SELECT lat, lon, provider, accuracy, createdDate, jsonData FROM PassiveData", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(60.17, c.getDouble(0), 0);
        assertEquals(24.94, c.getDouble(1), 0);
        assertEquals(LocationManager.GPS_PROVIDER, c.getString(2));
        assertEquals(12, c.getInt(3));
        assertTrue(c.getString(4).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(c.getString(5).contains(Device.AP_A));
        assertTrue(c.getString(5).contains("\"cid\":" + Device.CID));
        c.close();
        helper.close();

        service.destroy();
        shadowOf(locationManager).simulateLocation(gps);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Device.count(app, "SELECT COUNT(*) FROM PassiveData"));
    }

    @Test
    public void serviceSchedulesTheDailyPrune() {
        Robolectric.buildService(ListenerService.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(ETR.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
