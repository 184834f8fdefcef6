package ui.widgets;

/**
 * Defines the model of a text field for input.
 */
public interface EditableText {

    /**
     * Returns whether the cursor moved.
     */
    boolean moveLeft();

    boolean moveRight();

    boolean backspace();

    /**
     * With insert false the character at the cursor is replaced.
     */
    boolean insertChar(char c, boolean insert);

    char[] toCharArray();

    String getText();

    int getLength();

    void setText(String str);

    int getCursor();

}
