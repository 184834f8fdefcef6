package ui.widgets;

/**
 * An entry of a list.
 */
public abstract class ListItem extends FormItem {
}
