package ui.widgets;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A vertical scrolling list of form items, a widget's decoration. The widget registered with setOwner is the
 * owner: the list's position is relative to the owner's, and the items take the owner's colours.
 */
public final class ScrollList extends Widget {

    public Vector items = new Vector();

    /**
     * The focused item, -1 for none; selectedIndex is the same.
     */
    public int focusIndex = -1;
    public int selectedIndex = -1;
    public int scrollOffset;

    /**
     * The height of all items; a screen may set it itself.
     */
    public int contentHeight;

    private Widget owner;
    private int offsetX, offsetY;

    public ScrollList(int x, int y, int w, int h) {
        super(x, y, w, h);
        offsetX = x;
        offsetY = y;
    }

    /**
     * Registers the owner; it is not an item.
     */
    public void setOwner(Widget owner) {
        this.owner = owner;
    }

    /**
     * Appends an item with the owner's current colours; the first selectable item takes the focus.
     */
    public void addItem(FormItem item) {
        items.addElement(item);
        contentHeight += item.getHeight();
        // The owner's colours are copied on every add, so each item gets the colours the owner has
        // at that moment.
        backgroundColor = owner.backgroundColor;
        focusColor = owner.focusColor;
        textColor = owner.textColor;
        shadowColor = owner.shadowColor;
        highlightColor = owner.highlightColor;
        item.setTheme(this);
        // Only the first selectable item added takes the focus; later ones wait for the arrow
        // keys.
        if (focusIndex < 0 && item.selectable) setSelected(items.size() - 1);
    }

    /**
     * Removes all items; the owner stays.
     */
    public void clear() {
        items.removeAllElements();
        focusIndex = selectedIndex = -1;
        scrollOffset = contentHeight = 0;
    }

    /**
     * Focuses item i and scrolls it into view.
     */
    public void setSelected(int i) {
        if (focusIndex >= 0) ((FormItem) items.elementAt(focusIndex)).setFocused(false);
        selectedIndex = focusIndex = i;
        FormItem item = (FormItem) items.elementAt(i);
        item.setFocused(true);
        int y = 0;
        // y is the item's top in list coordinates, the sum of the heights above it.
        for (int j = 0; j < i; j++) y += ((FormItem) items.elementAt(j)).getHeight();
        // Scrolls by the least amount: up to the item's top, or down until its bottom meets the
        // list's bottom. With height 100 and an item at 150 high 20, the offset becomes 70.
        if (y < scrollOffset) scrollOffset = y;
        if (y + item.getHeight() > scrollOffset + height) scrollOffset = y + item.getHeight() - height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Paints the items inside the list's bounds, then restores the owner's clip.
     */
    public void paint(Graphics g) {
        // The position is taken from the owner on every paint, so the list follows the owner when
        // it moves.
        left = owner.left + offsetX;
        top = owner.top + offsetY;
        int y = top - scrollOffset;
        for (int i = 0; i < items.size(); i++) {
            FormItem item = (FormItem) items.elementAt(i);
            int h = item.getHeight();
            // Only items that overlap the visible band are painted; y still advances over the
            // rest.
            if (y + h > top && y < top + height) {
                // The list's clip is set again before each item, and the owner's clip is restored
                // after the loop.
                applyClip(g);
                item.leftX = left;
                item.topY = y;
                item.paint(g);
            }
            y += h;
        }
        owner.applyClip(g);
    }

    /**
     * Bit 1: there is more above, bit 2: more below.
     */
    public int scrollState() {
        return (scrollOffset > 0 ? 1 : 0) | (scrollOffset + height < contentHeight ? 2 : 0);
    }

    /**
     * Offers the key to the focused item; up and down then move the focus to the previous or next selectable item
     * or, if there is none, scroll. Other keys are left to the screen.
     */
    public boolean handleKey(int button, int key) {
        if (key == 0) return false;
        // The focused item sees every key first. A text field keeps left and right, so only up and
        // down reach the code below.
        if (focusIndex >= 0 && ((FormItem) items.elementAt(focusIndex)).handleInput(button, key)) return true;
        if (key != -1 && key != -2) return false;
        int step = key == -1 ? -1 : 1;
        for (int i = focusIndex + step; i >= 0 && i < items.size(); i += step) {
            if (((FormItem) items.elementAt(i)).selectable) {
                setSelected(i);
                return true;
            }
        }
        int old = scrollOffset;
        // Scrolls by one line and is clamped to 0..contentHeight - height. With content 300 and
        // height 100, the offset stops at 200; content shorter than the list keeps it at 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset + step * BaseCanvas.defaultFont.getLineHeight(),
                contentHeight - height));
        // At either end nothing moves and false leaves the key to the screen.
        return scrollOffset != old;
    }

    public void paintContent(Graphics g) {
    }

    public void paintBackground(Graphics g) {
    }
}
