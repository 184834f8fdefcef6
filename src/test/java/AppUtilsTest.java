/*
 * Pins two AppUtils behaviours: how fillPlaceholders and format replace one-digit &n markers, and
 * how the byte helpers write, read and test values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The texts' placeholders and the byte helpers of the wire format and the walk.
 */
public class AppUtilsTest {

    @Test
    public void placeholders() {
        // Only &1 to &3 with a matching argument are replaced. &4 without a fourth argument, "&&"
        // and a trailing '&' stay as written, and "&11" reads one digit, so it gives "A1".
        assertEquals("Лорд A, B против C", AppUtils.fillPlaceholders("Лорд &1, &2 против &3", "A", "B", "C"));
        assertEquals("&4 && x&", AppUtils.fillPlaceholders("&4 && x&", "A", "B", "C"));
        assertEquals("A1", AppUtils.fillPlaceholders("&11", "A", "B", "C"));
        // format with one argument drops the unfilled &2 and &3.
        assertEquals("Лорд X, это твой дом.", AppUtils.format("Лорд &1, это твой дом.&2&3", "X"));
    }

    @Test
    public void bytes() {
        byte[] b = new byte[3];
        // Only the low 16 bits land, big-endian at offset 1; b[0] stays 0.
        AppUtils.writeShort(b, 1, 0x12345);
        assertArrayEquals(new byte[] {0, 0x23, 0x45}, b);
        assertEquals(0x2345, AppUtils.readShort(b, 1));
        AppUtils.writeShort(b, 0, 65535);
        // readShort sign-extends, so 0xFFFF reads back as -1.
        assertEquals(-1, AppUtils.readShort(b, 0));
        // The two cases pinned: 6&3=2 gives 32, 4&3=0 gives 0.
        assertEquals(32, AppUtils.maskValue(6, 3, 32));
        assertEquals(0, AppUtils.maskValue(4, 3, 32));
        assertEquals(-1, AppUtils.sign(-7));
        assertEquals(0, AppUtils.sign(0));
        assertEquals(1, AppUtils.sign(9));
    }
}
