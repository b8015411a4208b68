package unnamed;

/**
 * A slippy-map tile number: tileX is the column, tileY the row.
 */
public final class TileId {
    public final int tileX;
    public final int tileY;

    public TileId(int tileX, int tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
    }

    @Override
    public final String toString() {
        return tileX + "-" + tileY;
    }
}
