/*
 * Writes a JSON array of tile points into the TileData table for one tile id and zoom level,
 * inside a single transaction and through one reused compiled insert. The caller supplies an open
 * database, and every array element must hold the keys h, l, ln and a.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TileDatabase {
    private AppLogger logger;
    public TileDatabase(SQLiteDatabase db,Context con) {
        database = db;
        logger = new AppLogger(con);

    }
    public  SQLiteDatabase database = null;
    /**
     * Stores all the entries or none; false when they were rolled back.
     */
    public final boolean insertTiles(JSONArray data, final Long tileId,final int zoomLevel){
        JSONObject obj;
        database.beginTransaction();
        String insertSql = "Insert into TileData(tile_id,zoom,radio,hash,lat,lon,accuracy,requests_counter) values(?,?,?,?,?,?,?,?);";
        SQLiteStatement stmt = database.compileStatement(insertSql);
        try{
            int length = data.length();
            for (int i = 0; i < length; i++) {
                obj = data.getJSONObject(i);
                // tileId is unboxed here, so a null id throws inside the try and the whole batch
                // rolls back; radio and requests_counter always start at 0.
                stmt.bindLong(1, tileId);
                stmt.bindLong(2,zoomLevel);
                stmt.bindLong(3, 0);
                stmt.bindString(4, obj.getString("h"));
                stmt.bindDouble(5, obj.getDouble("l"));
                stmt.bindDouble(6, obj.getDouble("ln"));
                stmt.bindLong(7, obj.getLong("a"));
                stmt.bindLong(8, 0);
                stmt.executeInsert();
                // Clearing the bindings lets the next row reuse the compiled statement without
                // values left over from this row.
                stmt.clearBindings();
            }
            // endTransaction commits only because this flag was set first. A missing key throws
            // JSONException before this point, and the catch then ends the transaction without the
            // flag, which discards every row of the batch.
            database.setTransactionSuccessful();
            database.endTransaction();
            return true;
        }
        catch (Exception e){
            // Roll back a transaction left open by a failed insert
            if (database.inTransaction()) {
                database.endTransaction();
            }
            logger.release();
            return false;
        }
        finally {
            // The statement is closed on both the success and failure paths, after the transaction
            // has already been ended.
            stmt.close();
        }
    }





}
