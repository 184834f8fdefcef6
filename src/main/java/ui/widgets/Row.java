package ui.widgets;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Items side by side, e.g. a label and a text field, each centred vertically in the row. Focus and keys go to the
 * selectable item.
 */
public final class Row extends FormItem {

    private Vector items = new Vector();
    private FormItem field;

    /**
     * Every row holds a text field and is added to its list before its items, so it is selectable from the start.
     */
    public Row(int width, int height) {
        // The row's size is fixed by the caller; the items added do not change it.
        contentWidth = width;
        contentHeight = height;
        selectable = true;
    }

    /**
     * Appends an item with this row's theme; the row must be themed (added to its list) first.
     */
    public void addItem(FormItem item) {
        items.addElement(item);
        item.setTheme(theme);
        if (item.selectable) {
            field = item;
            // The row may already be focused when its field is added, so the field takes the row's
            // current focus.
            item.setFocused(focused);
        }
    }

    public void paint(Graphics g) {
        int x = getX() + marginLeft;
        for (int i = 0; i < items.size(); i++) {
            FormItem item = (FormItem) items.elementAt(i);
            item.leftX = x;
            // Centring example: a row 20 high and an item 12 high put the item 4 px below the
            // row's top margin.
            item.topY = getY() + marginTop + (contentHeight - item.getHeight()) / 2;
            item.paint(g);
            x += item.getWidth();
        }
    }

    public boolean handleInput(int button, int key) {
        // Every key goes to the selectable item; if several are added, the last one gets the keys.
        return field.handleInput(button, key);
    }

    void setFocused(boolean f) {
        focused = f;
        // Focus can reach the row before any selectable item is added.
        if (field != null) field.setFocused(f);
    }
}
