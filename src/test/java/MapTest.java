/*
 * Feeds GameMap.loadMap hand-built maps and checks the walk flags and the ground, object and upper
 * layer cells it derives, then drives Walker through steps, refusals, wraps over the map edges and
 * an overflowing move queue. The map and the home flag are static state shared with the running
 * game, so each test saves them first and reloads them after. Walkers are moved by calling advance
 * until a condition holds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The planet map's rules: GameMap.loadMap's tiles, walk flags and building cells; Walker's moves, turns and edges.
 */
public class MapTest {

    /**
     * Holds the game's map from before the test, reloaded afterwards because loadMap overwrites
     * the shared blocked flags and layers.
     */
    byte[] liveMap;
    boolean home;

    @Before
    public void phone() throws Exception {
        Phone.boot();
        liveMap = GameMap.mapData;
        home = GameMap.effectFlag;
    }

    @After
    public void back() {
        GameMap.effectFlag = home;
        // This is null when the game had no map loaded yet, and then nothing is reloaded.
        if (liveMap != null) {
            GameMap.getInstance().loadMap(liveMap);
        }
    }

    /** A zone map of ground tile 1 with these cells and building records (type, cell) after the 256 tiles. */
    static byte[] map(int[] cells, int... buildings) {
        // The map is 256 tile bytes, three bytes per building record and two trailing bytes, so
        // three records give 256 + 9 + 2 = 267 bytes.
        byte[] m = new byte[256 + buildings.length / 2 * 3 + 2];
        java.util.Arrays.fill(m, 0, 256, (byte) 1);
        for (int i = 0; i < cells.length; i += 2) {
            m[cells[i]] = (byte) cells[i + 1];
        }
        for (int i = 0; i < buildings.length; i += 2) {
            m[256 + i / 2 * 3] = (byte) buildings[i];
            // The cell is stored high byte first, so 200 gives 0 then (byte) 200.
            m[257 + i / 2 * 3] = (byte) (buildings[i + 1] >> 8);
            m[258 + i / 2 * 3] = (byte) buildings[i + 1];
        }
        // Type 4 has only one byte after it, which is too short for a record.
        m[m.length - 2] = 4; // a record cut short: ignored
        return m;
    }

    @Test
    public void loadMap() {
        GameMap.getInstance().loadMap(map(new int[] {0, -58, 1, 101, 2, 50, 3, 51, 4, 85, 5, 86, 6, 127,
            44, 0, 45, 0, 28, 0, 29, 7, 100, 0, 101, 0, 84, 0, 85, 0}, 4, 45, 8, 101, 3, 200));
        // Tiles -58 and 101 block cells 0 and 1. The expected layer cells below follow tile − 50
        // for 51 and 85, and tile − 85 for 86 and 127.
        assertArrayEquals("blocked: negative tiles and 101", new byte[] {1, 1, 0, 0, 0, 0, 0},
            java.util.Arrays.copyOf(GameMap.blockedFlags, 7));
        assertEquals(8, Resources.objectLayer.getCell(0, 0)); // |-58| - 50
        assertEquals(50, Resources.groundLayer.getCell(2, 0));
        assertEquals(1, Resources.objectLayer.getCell(3, 0));
        assertEquals(35, Resources.objectLayer.getCell(4, 0));
        assertEquals(1, Resources.upperLayer.getCell(5, 0));
        assertEquals(42, Resources.upperLayer.getCell(6, 0));
        // The type 4 record at cell 45 marks 45, its left neighbour 44 and the cells above them,
        // 28 and 29, with 4.
        assertEquals("barracks block, tile byte 0", 4, GameMap.blockedFlags[44]);
        assertEquals(4, GameMap.blockedFlags[45]);
        assertEquals(4, GameMap.blockedFlags[28]);
        assertEquals("a tile over a building cell makes it walkable", 0, GameMap.blockedFlags[29]);
        // The type 8 record at cell 101 marks 84, the cell above and left of it, with 8.
        assertEquals("laboratory", 8, GameMap.blockedFlags[84]);
        assertEquals(0, GameMap.blockedFlags[200]); // type 3 is no building
    }

    @Test
    public void walkerMoves() {
        Walker w = new Walker(7, "W", false, false);
        // Cell 17 is column 1, row 1, which is pixel (32, 32).
        w.setTile(17);
        w.queueMove(18);
        Phone.waitFor("a step right", () -> !w.advance() && w.pixelX == 64); // turning frames, then 8 steps of 4 px
        assertEquals(32, w.pixelY);
        assertTrue(w.hasTarget);
        w.queueMove(-1);
        w.advance();
        assertFalse("a negative move hides him", w.hasTarget);
        w.setTile(16);
        GameMap.effectFlag = true;
        w.queueMove(31);
        // Cell 16 is column 0, so 31 lies across the left edge. With the home flag set the move is
        // refused and he stays at x 0.
        Phone.waitFor("refused at the home planet's edge", () -> !w.advance() && w.hasTarget);
        assertEquals(0, w.pixelX);
        GameMap.effectFlag = false;
        w.queueMove(31);
        Phone.waitFor("leaves over the left edge toward col 15", () -> !w.advance() && w.pixelX == -32);
        w.setTile(1);
        w.queueMove(241);
        // Cell 241 is column 1 on the last row, so pixel y is 15 × 32 = 480.
        Phone.waitFor("over the top onto the bottom row", () -> !w.advance() && w.pixelY == 480);
        for (int i = 0; i < 12; i++) {
            w.queueMove(100 + i);
        }
        // Cell 111 is column 15, row 6, so x is 480 and y is 192.
        assertEquals("more than ten waiting: jumps to the newest", 111 % 16 * 32, w.pixelX);
        assertEquals(111 / 16 * 32, w.pixelY);
    }

    @Test
    public void playerEdges() {
        // Only cell 1 differs from the ground, and its negative tile makes it a blocked rock.
        GameMap.getInstance().loadMap(map(new int[] {1, -58}));
        Walker me = new Walker(1, "ME", false, true);
        me.setTile(0);
        GameMap.effectFlag = true; // home planet
        assertFalse("no leaving home sideways", me.tryMove(4));
        assertFalse("nor over the top", me.tryMove(2));
        // Cell 0 is the top-left corner, so both edge moves are refused at home. 32 points at cell
        // 1.
        assertTrue("the first press only turns him", me.tryMove(32));
        assertFalse("still turning", me.tryMove(32));
        Phone.waitFor("turned", () -> {
            me.advance(); // a turning frame every third frame of the game
            // The turn is over once frameStep reaches framesNeeded, both read by reflection.
            return Phone.field(me, "frameStep").equals(Phone.field(me, "framesNeeded"));
        });
        assertFalse("the rock at cell 1 stops him", me.tryMove(32));
        me.advance();
        // x is still 0, so the refused move did not start a step.
        assertEquals(0, me.pixelX);
        assertTrue(me.isInSight(0));
        // Facing the rock from cell 0, cells 0, 2 and 18 are in sight. Cell 3, one column further,
        // and 16, straight below, are not.
        assertTrue("two cells ahead", me.isInSight(2));
        assertTrue(me.isInSight(18));
        assertFalse(me.isInSight(3));
        assertFalse("not beside him", me.isInSight(16));
    }
}
