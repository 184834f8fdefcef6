package ui.widgets;

import javax.microedition.lcdui.Graphics;

/**
 * Root of the entries a ScrollList or a Row holds: position, margins around the content, colours copied from a
 * theme widget, a font and focus.
 *
 * <p>The item is drawn at (getX(), getY()) = (leftX + posX, topY + posY); a container sets leftX and topY before
 * each paint. Its size is the content plus the margins.</p>
 */
public abstract class FormItem {

    /**
     * Offset inside the parent.
     */
    public int posX, posY;

    /**
     * Base position, set by the container or directly.
     */
    public int leftX, topY;

    protected int marginLeft, marginTop, marginRight, marginBottom;
    protected int contentWidth, contentHeight;

    /**
     * Colours; -1 means none. setTheme overwrites them, so overrides are written after the item is themed.
     */
    public int backColor = -1;
    public int textColor = 0xFFFFFF;
    public int dimColor = -1;
    public int highlightColor = 0xFFFF;
    /**
     * Private, so only setTheme changes it and only getBorderColor reads it.
     */
    private int borderColor = 0xFFFF;

    public boolean selectable;
    protected boolean focused;

    /**
     * Horizontal text alignment: Graphics.LEFT, HCENTER or RIGHT.
     */
    public int alignment = Graphics.LEFT;

    protected TextRenderer font;
    protected Widget theme;

    public int getX() {
        return leftX + posX;
    }

    public int getY() {
        return topY + posY;
    }

    public int getWidth() {
        return marginLeft + contentWidth + marginRight;
    }

    public int getHeight() {
        return marginTop + contentHeight + marginBottom;
    }

    /**
     * Centres the content in the total width w; later content changes do not re-centre it.
     */
    public void setWidth(int w) {
        // An odd remainder goes to the right margin, e.g. w = 100 and content 41 give margins 29
        // and 30.
        marginLeft = (w - contentWidth) / 2;
        marginRight = w - contentWidth - marginLeft;
    }

    /**
     * Sets the total width w with the content inset by left.
     */
    public void setHorizontalMargins(int w, int left) {
        marginLeft = left;
        // getWidth() then always returns w, even when the content overflows it and the right
        // margin goes negative.
        marginRight = w - contentWidth - left;
    }

    /**
     * Sets the total height h with the content inset by top.
     */
    public void setVerticalMargins(int h, int top) {
        marginTop = top;
        // As with the width, getHeight() then returns h whatever the content height.
        marginBottom = h - contentHeight - top;
    }

    /**
     * Centres the content in the total height h.
     */
    public void centerVertically(int h) {
        setVerticalMargins(h, (h - contentHeight) / 2);
    }

    /**
     * Takes the colours and the origin of the given widget, which also restores the clip after a field is drawn.
     */
    public void setTheme(Widget w) {
        theme = w;
        backColor = w.backgroundColor;
        textColor = w.textColor;
        // The border takes the widget's focus colour.
        borderColor = w.focusColor;
        dimColor = w.shadowColor;
        highlightColor = w.highlightColor;
        // The base position is overwritten too, so a position set directly before theming is lost.
        leftX = w.left;
        topY = w.top;
    }

    public void setFont(TextRenderer f) {
        font = f;
    }

    protected int getTextColor() {
        return textColor;
    }

    protected int getBackColor() {
        return backColor;
    }

    protected int getBorderColor() {
        return borderColor;
    }

    public abstract void paint(Graphics g);

    /**
     * Handles a key; returns whether it was consumed.
     */
    public boolean handleInput(int button, int key) {
        return false;
    }

    /**
     * Called by the containers when focus moves.
     */
    void setFocused(boolean f) {
        focused = f;
    }

    protected static void fillBox(Graphics g, int color, int x, int y, int w, int h) {
        Widget.fillBox(g, color, x, y, w, h);
    }

    protected static void drawFrame(Graphics g, int color, int x, int y, int w, int h) {
        Widget.drawFrame(g, color, x, y, w, h);
    }
}
