package ui.widgets;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Read-only text wrapped at word boundaries and at '\n' to the item's width. Text is appended in coloured runs; each
 * line is aligned by alignment (Graphics.LEFT, HCENTER or RIGHT).
 */
public final class WrappedText extends FormItem {

    // one word with its trailing spaces, at x on a line
    private static final class Word {
        String text;
        int color, x, line;
    }

    private Vector words = new Vector();
    // the width of each line, as Integer, for the alignment
    private Vector lineWidths = new Vector();
    private int line = -1, x;

    /**
     * The text is drawn in the item's text colour at paint time.
     */
    public WrappedText(String text, int width, int alignment) {
        font = BaseCanvas.defaultFont;
        contentWidth = width;
        this.alignment = alignment;
        appendText(text, -1, false);
    }

    /**
     * Appends text in color (-1: the item's text colour), on a new line unless more is true.
     */
    public void appendText(String text, int color, boolean more) {
        // more on an empty item still opens the first line.
        if (!more || line < 0) newLine();
        char[] chars = text.toCharArray();
        int i = 0, n = chars.length;
        while (i < n) {
            if (chars[i] == '\n') {
                newLine();
                i++;
                continue;
            }
            int end = i, next;
            while (end < n && chars[end] != ' ' && chars[end] != '\n') end++;
            next = end;
            while (next < n && chars[next] == ' ') next++;
            // The width is measured without the trailing spaces, so spaces never force a wrap.
            int w = font.charsWidth(chars, i, end - i);
            // x > 0 keeps a word wider than the whole line on a line of its own instead of
            // wrapping before it forever.
            if (x > 0 && x + w > contentWidth) newLine();
            Word word = new Word();
            word.text = new String(chars, i, next - i);
            word.color = color;
            word.x = x;
            word.line = line;
            words.addElement(word);
            // The line's width ends at the word without its spaces. Say "AB " at x 0, with AB 12
            // px and a space 4 px: the width is 12 and the next x is 16.
            lineWidths.setElementAt(new Integer(x + w), line);
            x += font.charsWidth(chars, i, next - i);
            i = next;
        }
    }

    private void newLine() {
        line++;
        x = 0;
        lineWidths.addElement(new Integer(0));
        // The height grows one line height per line, including empty lines from '\n'.
        contentHeight = (line + 1) * font.getLineHeight();
    }

    /**
     * Removes all text.
     */
    public void clear() {
        words.removeAllElements();
        lineWidths.removeAllElements();
        line = -1;
        x = 0;
        contentHeight = 0;
    }

    public void paint(Graphics g) {
        int x0 = getX() + marginLeft, y0 = getY() + marginTop, lineHeight = font.getLineHeight();
        fillBox(g, getBackColor(), getX(), getY(), getWidth(), getHeight());
        for (int i = 0; i < words.size(); i++) {
            Word word = (Word) words.elementAt(i);
            // free is the space the line leaves unused; HCENTER shifts by half of it and RIGHT by
            // all of it.
            int x = x0 + word.x, free = contentWidth - ((Integer) lineWidths.elementAt(word.line)).intValue();
            switch (alignment) {
                case Graphics.HCENTER: x += free / 2; break;
                case Graphics.RIGHT: x += free; break;
            }
            // -1 is resolved at paint time, so those words follow the current text colour.
            g.setColor(word.color == -1 ? getTextColor() : word.color);
            font.drawString(g, word.text, x, y0 + word.line * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
