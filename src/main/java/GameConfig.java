/**
 * Map and movement constants: a square map of 16 x 16 tiles of 32 px.
 */
public final class GameConfig {

    public static final int tileSize = 32;
    public static final int tilesPerRow = 16;
    /**
     * Equals tileSize * tilesPerRow, 32 * 16 = 512; keep the three in step.
     */
    public static final int mapPixelSize = 512;
    // Pixels per tick; must divide tileSize, since walkers stop only on an exact tile position.
    public static final int moveStep = 4;
}
