package unnamed;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * A row of TileSummary: one fetched tile, its bounds and its request counter.
 */
public final class TileSummary {
    final int x, y, zoom;
    final double left, top, right, bottom;

    public TileSummary(int x, int y, int zoom, double left, double top, double right, double bottom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * The slippy-map tile that holds lat, lon at zoom.
     */
    public static TileId tileIdFor(double lat, double lon, int zoom) {
        double n = Math.pow(2, zoom);
        double latRad = Math.toRadians(lat);
        int x = (int) Math.floor((lon + 180.0) / 360.0 * n);
        int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n);
        return new TileId(x, y);
    }

    public static int countSummaries(SQLiteDatabase db, int x, int y, int zoom) {
        return (int) DatabaseUtils.queryNumEntries(db, "TileSummary", "x=? AND y=? AND zoom=?",
                new String[]{String.valueOf(x), String.valueOf(y), String.valueOf(zoom)});
    }

    /**
     * Both dates are set to now, in the UTC form that SQLite's DATE() reads. Returns the row id.
     */
    public static Long insertSummary(TileSummary summary, SQLiteDatabase db) {
        SQLiteStatement stmt = db.compileStatement("INSERT INTO TileSummary(x,y,zoom,lat1,lon1,lat2,lon2,requests_counter,fetched_date,last_request_date,count,type) values(?,?,?,?,?,?,?,0,DATETIME('now'),DATETIME('now'),0,0);");
        stmt.bindLong(1, summary.x);
        stmt.bindLong(2, summary.y);
        stmt.bindLong(3, summary.zoom);
        stmt.bindDouble(4, summary.top);
        stmt.bindDouble(5, summary.left);
        stmt.bindDouble(6, summary.bottom);
        stmt.bindDouble(7, summary.right);
        try {
            return stmt.executeInsert();
        } finally {
            stmt.close();
        }
    }
}
