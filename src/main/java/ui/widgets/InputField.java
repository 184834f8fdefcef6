package ui.widgets;

import javax.microedition.lcdui.Graphics;

/**
 * A multi-line multi-tap text field over a TextModel, which wraps the text at the field's width.
 */
public final class InputField extends MultiTapField {

    private TextModel model;

    /**
     * A field showing lines lines of text, width pixels wide; type is the mask of allowed characters.
     */
    public InputField(int lines, int type, int width) {
        super(type);
        // The model wraps with this field's font, so the font comes first.
        setFont(BaseCanvas.defaultFont);
        // The text wraps at the width inside the 2-pixel padding on each side.
        model = new TextModel(this, lines, width - 4);
        contentWidth = width;
        // Two pixels of padding on each side around the lines.
        contentHeight = 4 + lines * font.getLineHeight();
    }

    public InputField(int lines, int width) {
        // The mask used when no character type is given.
        this(lines, 151, width);
    }

    public void setText(String str) {
        model.setText(str);
    }

    public String getText() {
        return model.getText();
    }

    protected final EditableText getModel() {
        return model;
    }

    public void focus() {
        setFocused(true);
    }

    public void paint(Graphics g) {
        int tx = getX() + marginLeft, ty = getY() + marginTop, lineHeight = font.getLineHeight();
        fillBox(g, getBackColor(), tx, ty, contentWidth, contentHeight);
        // drawRect covers w + 1 pixels, so the - 1 keeps the frame inside contentWidth ×
        // contentHeight.
        drawFrame(g, getBorderColor(), tx, ty, contentWidth - 1, contentHeight - 1);
        char[] chars = model.toCharArray();
        tx += 2;
        ty += 2;
        // This clip keeps long glyphs inside the padding. The theme widget restores its own clip
        // afterwards.
        theme.setClipRect(g, tx, ty, contentWidth - 4, contentHeight - 4);
        g.setColor(getTextColor());
        // This stops early when the text has fewer lines than the field shows.
        for (int i = 0; i < model.visibleLines && model.firstLine + i < model.segments.size(); i++) {
            TextLine line = (TextLine) model.segments.elementAt(model.firstLine + i);
            font.drawChars(g, chars, line.from, line.to - line.from, tx, ty + i * lineHeight,
                    Graphics.TOP | Graphics.LEFT, focused);
        }
        theme.applyClip(g);
        if (focused) {
            int cursor = model.getCursor();
            // The cursor x is the width of the chars from the start of the cursor's line up to
            // segmentOffset.
            int x = tx + font.charsWidth(chars, model.currentSegment.from, model.segmentOffset);
            int y = ty + model.visibleLine * lineHeight;
            g.setColor(0xffff);
            // As in TextField: a thin bar, or the pending character drawn inverted.
            if (committed || cursor >= chars.length) {
                g.fillRect(x, y, 1, lineHeight);
            } else {
                int cursorWidth = font.charWidth(chars[cursor]);
                g.fillRect(x, y, cursorWidth + 1, lineHeight);
                g.setColor(0);
                // This clips to the character's box so the inverted glyph stays inside the
                // highlight.
                theme.setClipRect(g, x, y, cursorWidth, lineHeight);
                font.drawChar(g, chars[cursor], x, y, true);
                theme.applyClip(g);
            }
        }
    }
}
