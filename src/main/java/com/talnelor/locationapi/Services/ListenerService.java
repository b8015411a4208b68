package com.talnelor.locationapi.Services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.talnelor.locationapi.Receivers.ETR;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppLogger;
import unnamed.LocationDbHelper;

/**
 * Listens to the passive location provider while it runs and records each fix, with the wifi and
 * cell scan of that moment, as a PassiveData row. It also schedules ETR once a day.
 */
public class ListenerService extends Service {
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            record(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        PendingIntent expire = PendingIntent.getBroadcast(this, 0, new Intent(this, ETR.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, expire);
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener);
        } catch (SecurityException e) {
            // Without the location permission there is nothing to listen to.
            AppLogger.release();
        }
    }

    private void record(Location location) {
        ApiClient apiClient = new ApiClient(this);
        ContentValues row = new ContentValues();
        row.put("lat", location.getLatitude());
        row.put("lon", location.getLongitude());
        row.put("provider", location.getProvider());
        row.put("accuracy", location.getAccuracy());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        row.put("createdDate", format.format(new Date()));
        try {
            JSONObject scan = apiClient.getCellJson();
            scan.put("wifi", apiClient.getWifiJson());
            row.put("jsonData", scan.toString());
        } catch (JSONException e) {
            AppLogger.release();
        }
        LocationDbHelper helper = new LocationDbHelper(this);
        helper.getWritableDatabase().insert("PassiveData", null, row);
        helper.close();
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
