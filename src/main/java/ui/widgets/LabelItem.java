package ui.widgets;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A line of text, or a two-column row (label and value), with an optional slot on each side: an icon region and a
 * coloured text. A single line draws [left slot][text][right slot]; a row draws each slot in its own column, after
 * the column's text.
 */
public class LabelItem extends ListItem {

    protected String text;
    // the right column; null for a single line
    private String value;

    // slot 0 is the left slot, slot 1 the right one; a slot without text is not drawn
    private Image[] images = new Image[2];
    private String[] texts = new String[2];
    /**
     * These are parallel arrays indexed by slot, 0 for left and 1 for right.
     */
    private int[] srcX = new int[2], srcW = new int[2], colors = new int[2], offsets = new int[2];

    public LabelItem(String text) {
        font = BaseCanvas.defaultFont;
        this.text = text;
        contentWidth = font.stringWidth(text);
        contentHeight = font.getLineHeight();
    }

    /**
     * A row width pixels wide: label in the left column, value in the right column, which starts half-way (later
     * when the left column is wider).
     */
    public LabelItem(String label, String value, int width) {
        font = BaseCanvas.defaultFont;
        text = label;
        this.value = value;
        contentWidth = width;
        contentHeight = font.getLineHeight();
    }

    /**
     * Sets the text; a single line takes the new width, without re-centring.
     */
    public void setText(String s) {
        text = s;
        if (value == null) {
            // Each slot adds its offset, image width and text width. For example, offsets 2, image
            // 8 and text 10 make a 20-pixel slot.
            contentWidth = slotWidth(0) + font.stringWidth(text) + slotWidth(1);
        }
    }

    /**
     * Fills the right (true) or left slot: at offset, the region srcX..srcX+srcW of img (none if srcW is 0), then
     * text in color.
     */
    public void setContent(boolean right, Image img, int srcX, int srcW, String text, int color, int offset) {
        int i = right ? 1 : 0;
        images[i] = img;
        this.srcX[i] = srcX;
        this.srcW[i] = srcW;
        texts[i] = text;
        colors[i] = color;
        offsets[i] = offset;
        if (srcW > 0) {
            // The height grows to fit the image but never shrinks when the slot is changed again.
            contentHeight = Math.max(contentHeight, img.getHeight());
        }
        // This recomputes a single line's width with the new slot. A row keeps its given width.
        setText(this.text);
    }

    private int slotWidth(int i) {
        // A slot with an image but a null text takes no width.
        return texts[i] == null ? 0 : offsets[i] + srcW[i] + font.stringWidth(texts[i]);
    }

    public void paint(Graphics g) {
        int x = getX() + marginLeft, y = getY() + marginTop;
        // The background covers the margins as well, while the content is drawn inside them.
        fillBox(g, getBackColor(), getX(), getY(), getWidth(), getHeight());
        if (value == null) {
            x = drawSlot(g, 0, x, y);
            drawText(g, text, getTextColor(), x, y);
            drawSlot(g, 1, x + font.stringWidth(text), y);
        } else {
            drawText(g, text, getTextColor(), x, y);
            // the right column starts half-way, or a space after the left one where that is wider
            int leftEnd = Math.max(x + font.stringWidth(text), drawSlot(g, 0, x, y));
            // For example, x = 10 and width 120 put the column at 70. If the left column ends at
            // 80 and a space is 3 wide, it goes at 83.
            x = Math.max(x + contentWidth / 2, leftEnd + font.stringWidth(" "));
            drawText(g, value, getTextColor(), x, y);
            drawSlot(g, 1, x, y);
        }
        if (focused) {
            drawFrame(g, getBorderColor(), getX(), getY(), getWidth() - 1, getHeight() - 1);
        }
    }

    // draws the slot at x + its offset and returns where it ends
    private int drawSlot(Graphics g, int i, int x, int y) {
        if (texts[i] == null) return x;
        x += offsets[i];
        if (srcW[i] > 0) {
            // Transform 0 draws the region unrotated, at the image's full height.
            g.drawRegion(images[i], srcX[i], 0, srcW[i], images[i].getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
        x += srcW[i];
        drawText(g, texts[i], colors[i], x, y);
        return x + font.stringWidth(texts[i]);
    }

    // text with a one-pixel shadow in dimColor, unless that is -1
    private void drawText(Graphics g, String s, int color, int x, int y) {
        // The shadow is drawn first so the main text lands on top of it.
        if (dimColor != -1) {
            g.setColor(dimColor);
            font.drawString(g, s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        font.drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
