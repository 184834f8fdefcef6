/*
 * Checks the text-entry widgets against the booted device font. It covers TextModel line wrapping
 * (read back as from-to ranges), cursor moves, backspace, and insert versus overwrite. It then
 * covers multi-tap key input in TextField and InputField under several values of the static
 * MultiTapField.mode. Each width limit is measured with the same default font the widgets draw
 * with, one pixel wider than the text that must still fit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.widgets.InputField;
import ui.widgets.MultiTapField;
import ui.widgets.TextField;
import ui.widgets.TextLine;
import ui.widgets.TextModel;

/**
 * The text fields' rules: TextModel's wrapping, cursor and deletion, and the multi-tap keys of TextField.
 */
public class TextEntryTest {

    /**
     * Runs once before every test; the width helper reads BaseCanvas.defaultFont, so the boot has
     * to happen first.
     */
    @BeforeClass
    public static void phone() throws Exception {
        Phone.boot(); // the device's font
    }

    /** A model over a field whose lines are width pixels wide. */
    static TextModel model(int width) {
        return (TextModel) Phone.field(new InputField(3, width + 4), "model");
    }

    static int width(String s) {
        return ui.widgets.BaseCanvas.defaultFont.stringWidth(s);
    }

    /**
     * Writes each TextLine of the model's segments as from-to, joined by spaces, so two lines read
     * like "0-5 5-9".
     */
    static String lines(TextModel m) {
        StringBuilder b = new StringBuilder();
        for (Object o : (Vector<?>) Phone.field(m, "segments")) {
            b.append(((TextLine) o).from).append('-').append(((TextLine) o).to).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void wrapping() {
        // One pixel wider than "aaaa b": that text fits but "aaaa bb" does not, so the line breaks
        // after the space at index 5.
        TextModel m = model(1 + width("aaaa b"));
        m.setText("aaaa bbbb");
        assertEquals("breaks after the last space", "0-5 5-9", lines(m));
        m = model(1 + width("aaaabb"));
        m.setText("aaaabbbb");
        assertEquals("no space: breaks before the character that overflows", "0-5 5-8", lines(m));
        m = model(1000);
        m.setText("ab\n\ncd\n");
        assertEquals("0-2 3-3 4-6 7-7", lines(m));
        m.setText(" x");
        assertEquals("a leading space is skipped", "1-2", lines(m));
    }

    @Test
    public void cursorAndDeletion() {
        TextModel m = model(1 + width("abcd"));
        m.setText("abcd");
        assertEquals("0-3 3-4", lines(m));
        assertEquals(4, m.getCursor());
        assertTrue(m.backspace());
        assertEquals("abc", m.getText());
        assertEquals("the line of one character went, the cursor stays after c", 3, m.getCursor());
        assertTrue(m.backspace());
        assertEquals("ab", m.getText());
        assertEquals(2, m.getLength());
        assertTrue(m.moveLeft());
        assertTrue(m.moveLeft());
        assertFalse("at the start", m.moveLeft());
        assertFalse(m.backspace());
        m.insertChar('x', true);
        assertEquals("xab", m.getText());
        m.insertChar('y', false);
        assertEquals("overwrites the character at the cursor", "yab", m.getText());
        m = model(1000);
        // Removing x leaves the text ending in a newline; the inserted y must land after it rather
        // than replace it.
        m.setText("a\nx");
        m.backspace();
        m.insertChar('y', true);
        assertEquals("a\ny", m.getText());
    }

    @Test
    public void multiTap() {
        // mode is static and shared by every field, so it is saved here and restored in finally
        // for the other tests.
        int mode = MultiTapField.mode;
        try {
            MultiTapField.mode = 1;
            TextField f = new TextField(8, 19, 100); // digits, Latin, '_'
            // The key codes are the characters '2', '2', '2', '3', '#', '1', '2'.
            for (int key : new int[] {50, 50, 50, 51, 35, 49, 50}) {
                f.handleInput(0, key);
            }
            assertEquals("C: third tap on 2; 1 has no letter here, only its digit", "CD_1A", f.getText());
            f.handleInput(0, 50);
            assertEquals("a second tap overwrites the pending letter", "CD_1B", f.getText());
            f.handleInput(0, 42);
            assertEquals("CD_1", f.getText());
            MultiTapField.mode = 2;
            f.handleInput(0, 50);
            assertEquals("no Cyrillic in this field: the key's digit", "CD_12", f.getText());
            InputField text = new InputField(1, 100);
            text.handleInput(0, 50);
            text.handleInput(0, 50);
            text.handleInput(0, 48);
            // The mode changes after the taps on 2 and 0, so only the final tap on 2 is read in
            // mode 3, where it gives its digit.
            MultiTapField.mode = 3;
            text.handleInput(0, 50);
            assertEquals("Б 2", text.getText());
        } finally {
            MultiTapField.mode = mode;
        }
    }
}
