package com.talnelor.locationapi.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import unnamed.AppLogger;
import unnamed.LocationDbHelper;

/**
 * Prunes cached tiles whose summary was last requested more than expiryDays ago and has fewer than
 * requestsThreshold requests.
 */
public class ETR extends BroadcastReceiver {

    public final int expiryDays;
    public final int requestsThreshold;
    public final int retentionLimit;
    AppLogger logger;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;


    public ETR() {
        this.expiryDays = 10;
        this.requestsThreshold = 10;
        this.retentionLimit = 10;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        preferences = context.getSharedPreferences("com.talnelor.locationapi", Context.MODE_PRIVATE);
        editor = preferences.edit();
        logger = new AppLogger(context);
        LocationDbHelper helper = new LocationDbHelper(context);
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            // TileData goes first because the next statement deletes the TileSummary ids this
            // subquery selects. With 10 and 10, a tile last requested 11 days ago with 9 requests
            // is removed; one with 10 requests stays.
            database.execSQL("DELETE FROM TileData WHERE tile_id IN (SELECT id FROM TileSummary WHERE DATE(last_request_date)< DATE('now', '-"+this.expiryDays+" days') AND requests_counter < "+this.requestsThreshold+")");
            database.execSQL("DELETE FROM TileSummary WHERE DATE(last_request_date)< DATE('now', '-"+this.expiryDays+" days') AND requests_counter < "+this.requestsThreshold);
            // Recorded only when both deletes succeed.
            editor.putLong("expire_tiles_last_executed",System.currentTimeMillis());
            editor.apply();
        }
        catch (Exception e){
            AppLogger.release();
        }
        finally {
            helper.close();
        }
    }
}
