package ui.widgets;

/**
 * The single-line text of a TextField, at most maxLength characters, with a cursor in 0..length.
 */
public final class TextBuffer implements EditableText {

    private StringBuffer text = new StringBuffer();
    private int cursor;
    private int maxLength;

    public TextBuffer(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean moveLeft() {
        if (cursor == 0) return false;
        cursor--;
        return true;
    }

    public boolean moveRight() {
        if (cursor == text.length()) return false;
        cursor++;
        return true;
    }

    /**
     * Deletes the character left of the cursor.
     */
    public boolean backspace() {
        if (cursor == 0) return false;
        // The pre-decrement deletes the character before the cursor and leaves the cursor where
        // that character was.
        text.deleteCharAt(--cursor);
        return true;
    }

    /**
     * Inserts or overwrites at the cursor without moving it; at the end overwrite inserts, and a full text takes no
     * insert.
     */
    public boolean insertChar(char c, boolean insert) {
        // Overwrite replaces the character under the cursor, the one a multi-tap press left
        // pending there.
        if (!insert && cursor < text.length()) {
            text.setCharAt(cursor, c);
            return true;
        }
        // The length limit applies only to inserts; an overwrite within the text always succeeds.
        if (text.length() >= maxLength) return false;
        text.insert(cursor, c);
        return true;
    }

    public char[] toCharArray() {
        // A new array on each call, so changing it does not change the buffer.
        return text.toString().toCharArray();
    }

    public String getText() {
        return text.toString();
    }

    public int getLength() {
        return text.length();
    }

    /**
     * Sets the text (null gives ""), cut to maxLength, with the cursor at the end.
     */
    public void setText(String str) {
        text = new StringBuffer(str == null ? "" : str);
        // Too long a text keeps only its head: maxLength 8 and 10 characters keep the first 8.
        if (text.length() > maxLength) text.setLength(maxLength);
        cursor = text.length();
    }

    public int getCursor() {
        return cursor;
    }
}
