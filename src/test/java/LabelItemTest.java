/*
 * Paints a label row with a long red name onto a black image, then scans the pixels to check that
 * the white value starts right of the name's last red pixel, so a wide name pushes the value aside
 * instead of overlapping it.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import ui.widgets.LabelItem;

/**
 * A two-column row, as the ratings draw theirs: place, then the name in the left slot, and the value.
 */
public class LabelItemTest {

    @Test
    public void valueStartsAfterALongName() throws Exception {
        Phone.boot(); // the device's font
        // The left slot is as wide as "10." in the device font, and white pixels left of it are
        // not taken for the value.
        int gap = ui.widgets.BaseCanvas.defaultFont.stringWidth("10.");
        LabelItem row = new LabelItem("1.", "12", 80);
        row.setContent(false, null, 0, 0, "ЛЮБОМИР ВЕЛИКИЙ", 0xFF0000, gap);
        Image image = Image.createImage(240, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 20);
        row.paint(g);
        int[] rgb = new int[240 * 20];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 20);
        int nameEnd = -1, valueStart = 240;
        for (int i = 0; i < rgb.length; i++) {
            // Index modulo 240 gives the column in the row-major pixel array, and the mask drops
            // alpha.
            int x = i % 240, colour = rgb[i] & 0xFFFFFF;
            if (colour == 0xFF0000) {
                nameEnd = Math.max(nameEnd, x);
            } else if (colour == 0xFFFFFF && x >= gap) {
                valueStart = Math.min(valueStart, x);
            }
        }
        assertTrue("name " + nameEnd + ", value " + valueStart, nameEnd > 40 && valueStart > nameEnd && valueStart < 240);
    }
}
