import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Packet's text on both transports: the socket frame (toBytes) and the HTTP query (toEncodedString) going out, the
 * parts of a received payload coming in; one byte per character through the game's own Cyrillic table.
 */
public class PacketTest {

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void socketFrame() {
        Packet p = Packet.create((short) 90);
        p.addString("Вася");
        p.addString(null); // skipped, leaves no empty field
        p.addString("a*b~c\rЁё");
        p.addInt(-7);
        // The frame is the id and the body length, each two bytes high first, then the body. Here
        // the body is 4 + 1 + 6 + 2 + 3 = 16 bytes. Inside a text, '*' becomes 'x', '~' becomes
        // '-' and '\r' becomes a space. Fields are joined by '*', with none before the first.
        assertArrayEquals(bytes(0, 90, 0, 16, 0xA6, 0x83, 0x95, 0xA3, '*', 'a', 'x', 'b', '-', 'c', ' ', 0xAA, 0x89,
            '*', '-', '7'), p.toBytes());
        // With no fields the length is 0 and no body follows.
        assertArrayEquals(bytes(0, 54, 0, 0), Packet.create((short) 54).toBytes());
        String platform = System.getProperty("microedition.platform"); // the last field, left out when not set
        String login = "LORDS*1.7*7*1*A:B" + (platform == null ? "" : "*" + platform);
        byte[] frame = Packet.createLogin((short) 1000, "A:B", null).toBytes();
        // Id 1000 is 0x03E8.
        assertArrayEquals(bytes(0x03, 0xE8, 0, login.length()), java.util.Arrays.copyOf(frame, 4));
        assertEquals(login, new String(frame, 4, frame.length - 4, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    @Test
    public void httpQuery() {
        Packet p = Packet.create((short) 5);
        p.addString("a b");
        p.addString("я");
        // Connection.request sends each char from 0x80 up as %XX of its low byte, so the table byte must survive
        // (the JVM runs with -Dfile.encoding=ISO-8859-1, as the README starts MicroEmulator)
        assertEquals("5*a%20b*\u00a3", p.toEncodedString());
        // The query keeps the '*' after the id even when there are no fields.
        assertEquals("54*", Packet.create((short) 54).toEncodedString());
    }

    @Test
    public void received() {
        Packet p = new Packet((short) 18, bytes('a', 'b', '*', 0xA6, 0x83, '*', '*', '-', '1', '2', '~', 'x', '*'));
        p.parse();
        // Part 0 is the packet's id as text, and the payload's parts follow it.
        assertEquals("18", p.getPart(0));
        assertEquals("AB", p.getPart(1)); // upper-cased
        assertEquals("ВА", p.getPart(2));
        assertEquals("", p.getPart(3));
        assertEquals(-12, p.getIntPart(4));
        assertEquals("", p.getPart(5)); // '~' ended the text
        // A part that is not a number reads as 0.
        assertEquals(0, p.getIntPart(1)); // not a number
        Packet empty = new Packet((short) 16, new byte[0]);
        empty.parse();
        // An empty payload still gives the id as part 0, and any later part reads as "".
        assertEquals("16", empty.getPart(0));
        assertEquals("", empty.getPart(1));
        Packet cut = new Packet((short) 1, bytes('0', '*', 'o', 'k', 0xFF, 'x'));
        cut.parse();
        assertEquals("OK", cut.getPart(2)); // byte 0xFF ends the text too
        // For id -1 the payload is not split; getExtra returns every byte unchanged.
        Packet map = new Packet((short) -1, bytes(1, '*', '~', 0xFF));
        map.parse();
        assertArrayEquals(bytes(1, '*', '~', 0xFF), map.getExtra());
    }
}
