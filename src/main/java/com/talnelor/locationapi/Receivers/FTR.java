package com.talnelor.locationapi.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.talnelor.locationapi.Location.LocationAdapter;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.ServerConnection;
import unnamed.Base64Strings;
import unnamed.TileBounds;
import unnamed.TileDatabase;
import unnamed.TileId;
import unnamed.TileSummary;
import unnamed.LocationDbHelper;

/**
 * Fired by the alarm from LocationAdapter.getLocation. It fetches the zoom 18 tile for priority
 * 101 or 102, and the zoom 15 tile when mcc and mnc are known, each on its own thread.
 */
public class FTR extends BroadcastReceiver {
	private String logTag = "FTR";
	private AppLogger logger;
	String lastToken = null;
	private SharedPreferences.Editor editor;
	SharedPreferences preferences;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		logger = new AppLogger(context);
		final int dataProvider = intent.getIntExtra("DataProvider", 0);
		preferences = context.getSharedPreferences("com.talnelor.locationapi", Context.MODE_PRIVATE);
		editor = preferences.edit();
		final int priority = intent.getIntExtra("priority", 0);
		final double lat = intent.getDoubleExtra("lat", 0.0);
		final double lon = intent.getDoubleExtra("lon", 0.0);
		final int mcc = intent.getIntExtra("mcc", 0);
		final int mnc = intent.getIntExtra("mnc", 0);
		final String token = intent.getStringExtra("token");
		// 0 means the extra is missing, so a fix exactly on latitude 0 or longitude 0 is also
		// skipped.
		if (dataProvider != 0 && lat != 0.0 && lon != 0.0) {

			LocationDbHelper helper = new LocationDbHelper(context);
			SQLiteDatabase database = helper.getWritableDatabase();
			final TileDatabase tileDb = new TileDatabase(database, context);

			int minZoomLevel = 15;
			if (priority == LocationAdapter.PRIORITY_HIGH_ACCURACY || priority == LocationAdapter.PRIORITY_BALANCED_POWER_ACCURACY) minZoomLevel = 18;

			if (minZoomLevel == 18) {
				final TileId tileId = TileSummary.tileIdFor(lat, lon, 18);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						final int zoom = 18;
						LocationDbHelper helper = new LocationDbHelper(context);
						try {
							SQLiteDatabase database = helper.getWritableDatabase();
							String uri = preferences.getString("server_url", Base64Strings.decode("aHR0cHM6Ly91czIudW53aXJlZGxhYnMuY29tL3YyLw==")) + Base64Strings.decode("dC5waHA=") + "?t=" + token;
							// Fields are hex: tile x 255 gives "ff" and zoom 18 gives "12".
							String postData = Integer.toHexString(1) + "," + token + "," + Integer.toHexString(tileId.tileX) + "," + Integer.toHexString(tileId.tileY) + "," + Integer.toHexString(zoom);
							// zoom is 18 in this thread, so mcc and mnc are never appended here.
							if (zoom == 15) {
								postData += "," + Integer.toHexString(mcc) + "," + Integer.toHexString(mnc);
							}

							// A tile already summarised at this zoom is not fetched again when
							// later alarms fire.
							int numSummaries = TileSummary.countSummaries(database, tileId.tileX, tileId.tileY, zoom);
							if (numSummaries != 0) {

								return;
							}

							String adid = preferences.getString("google_ad_id", null);
							JSONObject params = new JSONObject();
							params.put("q", postData);
							params.put("adid", adid);
							String response = ServerConnection.postEncrypted(params.toString(), token, uri);

							if (response != null && response.length() != 0) {

								JSONObject respObj = new JSONObject(response);
								// A "status" key is skipped by the loop because it does not split
								// into two parts.
								Iterator<String> iter = respObj.keys();
								while (iter.hasNext()) {
									String key = iter.next();
									// Keys are "x-y", that is "col-row", such as "123-456". A
									// non-numeric part throws and ends the loop, and tiles
									// inserted before it remain.
									String[] splits = key.split("-");
									if (splits.length != 2) {
										continue;
									}

									int col = Integer.parseInt(splits[0]);
									int row = Integer.parseInt(splits[1]);
									int numSummaries2 = TileSummary.countSummaries(database, col, row, zoom);
									if (numSummaries2 == 0) {
										TileSummary summary;
										TileBounds bounds = new TileBounds();
										// Each edge comes from the next row or column, so a tile
										// spans col to col+1.
										bounds.left = TileBounds.colBound(col, zoom);
										bounds.right = TileBounds.colBound(col + 1, zoom);
										bounds.top = TileBounds.rowBound(row, zoom);
										bounds.bottom = TileBounds.rowBound(row + 1, zoom);

										summary = new TileSummary(col, row, zoom, bounds.left, bounds.top, bounds.right, bounds.bottom);


										// The summary is inserted first because its id is stored
										// with the tiles; both are kept only when all the tiles are
										// stored, so a failed tile is fetched again later.
										tileDb.database.beginTransaction();
										try {
											Long tileSummaryId = TileSummary.insertSummary(summary, tileDb.database);
											JSONArray val = respObj.getJSONArray(key);
											if (tileDb.insertTiles(val, tileSummaryId, zoom)) {
												tileDb.database.setTransactionSuccessful();
											}
										} finally {
											tileDb.database.endTransaction();
										}
									}
								}
							}
						} catch (Exception ex) {
							AppLogger.release();
						} finally {
							helper.close();
							tileDb.database.releaseReference();
						}
					}


				});
				// Each thread holds the shared database until it ends.
				database.acquireReference();
				t.start();
			}
			// Independent of priority, and may run at the same time as the zoom 18 fetch.
			if (mcc != 0 && mnc != 0) {
				final TileId tileId = TileSummary.tileIdFor(lat, lon, 15);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						final int zoom = 15;
						LocationDbHelper helper = new LocationDbHelper(context);
						try {
							SQLiteDatabase database = helper.getWritableDatabase();
							String uri = preferences.getString("server_url", Base64Strings.decode("aHR0cHM6Ly91czIudW53aXJlZGxhYnMuY29tL3YyLw==")) + Base64Strings.decode("dC5waHA=") + "?t=" + token;
							String postData = Integer.toHexString(1) + "," + token + "," + Integer.toHexString(tileId.tileX) + "," + Integer.toHexString(tileId.tileY) + "," + Integer.toHexString(zoom);
							if (zoom == 15) {
								// Always appended here; for example, mcc 310 becomes "136".
								postData += "," + Integer.toHexString(mcc) + "," + Integer.toHexString(mnc);
							}

							int numSummaries = TileSummary.countSummaries(database, tileId.tileX, tileId.tileY, zoom);
							if (numSummaries != 0) {

								return;
							}

							String adid = preferences.getString("google_ad_id", null);
							JSONObject params = new JSONObject();
							params.put("q", postData);
							params.put("adid", adid);
							String response = ServerConnection.postEncrypted(params.toString(), token, uri);

							if (response != null && response.length() != 0) {

								JSONObject respObj = new JSONObject(response);
								Iterator<String> iter = respObj.keys();
								while (iter.hasNext()) {
									String key = iter.next();
									String[] splits = key.split("-");
									if (splits.length != 2) {
										continue;
									}

									int col = Integer.parseInt(splits[0]);
									int row = Integer.parseInt(splits[1]);
									int numSummaries2 = TileSummary.countSummaries(database, col, row, zoom);
									if (numSummaries2 == 0) {
										TileSummary summary;
										TileBounds bounds = new TileBounds();
										bounds.left = TileBounds.colBound(col, zoom);
										bounds.right = TileBounds.colBound(col + 1, zoom);
										bounds.top = TileBounds.rowBound(row, zoom);
										bounds.bottom = TileBounds.rowBound(row + 1, zoom);

										summary = new TileSummary(col, row, zoom, bounds.left, bounds.top, bounds.right, bounds.bottom);


										tileDb.database.beginTransaction();
										try {
											Long tileSummaryId = TileSummary.insertSummary(summary, tileDb.database);
											JSONArray val = respObj.getJSONArray(key);
											if (tileDb.insertTiles(val, tileSummaryId, zoom)) {
												tileDb.database.setTransactionSuccessful();
											}
										} finally {
											tileDb.database.endTransaction();
										}
									}
								}
							}
						} catch (Exception ex) {
							AppLogger.release();
						} finally {
							helper.close();
							tileDb.database.releaseReference();
						}
					}


				});

				database.acquireReference();
				t.start();
			}
			// The shared database closes when the last thread lets go of it.
			helper.close();
		}
	}
}
