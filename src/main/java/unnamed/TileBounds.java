package unnamed;

/**
 * Edges of a slippy-map tile in degrees: left and right are longitudes, top and bottom latitudes.
 */
public final class TileBounds {
    public double left, right, top, bottom;

    /**
     * Longitude of the west edge of column col.
     */
    public static double colBound(int col, int zoom) {
        return col / Math.pow(2, zoom) * 360.0 - 180.0;
    }

    /**
     * Latitude of the north edge of row row.
     */
    public static double rowBound(int row, int zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * row / Math.pow(2, zoom)))));
    }
}
