/*
 * Defines the local SQLite schema at version 3. onCreate builds tile summary, tile point and
 * passive location tables, and onUpgrade drops all three and rebuilds them, which discards every
 * stored row. An exception in either step stops the remaining statements, is passed to the
 * logger's release and is not rethrown.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class LocationDbHelper extends SQLiteOpenHelper {
    private final String passiveTableSql;
    private AppLogger logger;


    public LocationDbHelper(Context context) {
        // Raising the version number makes the framework call onUpgrade on existing databases,
        // which wipes all their data.
        super(context, "Unwired", null, 3);
        passiveTableSql =
                new StringBuilder().append("CREATE TABLE PassiveData ")
                        .append("(id INTEGER PRIMARY KEY AUTOINCREMENT,")
                        .append("lat REAL (4, 8),")
                        .append("lon REAL (4, 8),")
                        .append("provider TEXT, ")
                        .append("accuracy INTEGER (7),")
                        .append("createdDate DATETIME,")
                        .append("jsonData TEXT)")
                        .toString();
        logger = new AppLogger(context);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            // Tiles are identified by x, y and zoom and store their corner coordinates; counters
            // and dates track requests. The sizes in parentheses are accepted by SQLite but do not
            // limit stored values.
            db.execSQL("CREATE TABLE TileSummary (id INTEGER PRIMARY KEY AUTOINCREMENT,x INTEGER (8),y INTEGER (8),zoom INTEGER (4),lat1 REAL (4, 8),lon1 REAL (4, 8),lat2 REAL (4, 8),lon2 REAL (4, 8),requests_counter INTEGER (6),fetched_date DATE,last_request_date DATE,count INTEGER (5),type INTEGER (1))");
            // tile_id links a row to a TileSummary id by value only, since no foreign key is
            // declared; radio defaults to 0.
            db.execSQL("CREATE TABLE TileData (id INTEGER PRIMARY KEY AUTOINCREMENT,tile_id INTEGER (11),zoom INTEGER (6),radio INTEGER (1)  DEFAULT (0),hash STRING (128),lat REAL (4, 8),lon REAL (4, 8),accuracy INTEGER (7),requests_counter INTEGER (4))");
            db.execSQL("CREATE TABLE PassiveData (id INTEGER PRIMARY KEY AUTOINCREMENT,lat REAL (4, 8),lon REAL (4, 8),provider TEXT, accuracy INTEGER (7),createdDate DATETIME,jsonData TEXT)");
        } catch (Exception ex) {
            logger.release();
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // IF EXISTS lets the drops succeed even when a table was never created, for example
            // after an onCreate that failed partway.
            db.execSQL("DROP TABLE IF EXISTS TileSummary");
            db.execSQL("DROP TABLE IF EXISTS TileData");
            db.execSQL("DROP TABLE IF EXISTS PassiveData");
            onCreate(db);
        } catch (Exception ex) {
            logger.release();
        }
    }
}
