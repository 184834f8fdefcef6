package ui.widgets;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Multi-tap text entry: each digit key cycles through its characters; the pending character is committed by another
 * key or after a second without a key.
 */
public abstract class MultiTapField extends FormItem {

    /**
     * Input alphabet: 1 Latin (ABC), 2 Cyrillic (АБВ), 3 digits (123).
     */
    public static int mode = 1;

    /**
     * Whether the menus offer the input mode codes.
     */
    public static boolean showModeCodes = true;

    /**
     * Gates character entry and deletion.
     */
    public static boolean enabled = true;

    /**
     * Set once a field takes a character; the screens show the input mode while it is set.
     */
    public static boolean editing;

    /**
     * Set when the timer commits a character, so the main loop repaints; read and cleared by the screens.
     */
    public static boolean timedOut;

    /**
     * One timer thread serves every field, so commit runs on that thread and not on the one that
     * handles keys.
     */
    private static final Timer timer = new Timer();

    // the characters of keys 0 to 9 per alphabet; each key ends with its digit
    private static final String[] LATIN = {" 0", ".-?!@:/1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7",
            "TUV8", "WXYZ9"};
    private static final String[] CYRILLIC = {" 0", ".-?!@:/1", "\u0410\u0411\u0412\u04132", "\u0414\u0415\u0416\u04173",
            "\u0418\u0419\u041a\u041b4", "\u041c\u041d\u041e\u041f5", "\u0420\u0421\u0422\u04236",
            "\u0424\u0425\u0426\u04277", "\u0428\u0429\u042a\u042b8", "\u042c\u042d\u042e\u042f9"};

    /**
     * True when no character is pending.
     */
    protected boolean committed = true;
    /**
     * The last key handled, arrows included; isNewKey and nextChar compare against it.
     */
    protected int lastKey;

    // allowed characters: 1 digits, 2 Latin, 4 space and punctuation, 16 '_', 128 Cyrillic
    private int type;
    /**
     * Position in the current key's cycle of allowed characters.
     */
    private int tapIndex;
    private TimerTask task;

    protected MultiTapField(int type) {
        this.type = type;
        selectable = true;
    }

    protected abstract EditableText getModel();

    /**
     * Stops only a commit that has not run yet.
     */
    protected void cancelCommit() {
        if (task != null) task.cancel();
    }

    /**
     * Commits a pending character after a second.
     */
    protected void scheduleCommit() {
        if (!committed) {
            task = new TimerTask() {
                public void run() {
                    commit();
                }
            };
            timer.schedule(task, 1000L);
        }
    }

    // ends the pending character and moves past it
    private void commit() {
        // The guard makes a second commit a no-op, e.g. a timer firing after focus loss has
        // already committed.
        if (!committed) {
            committed = true;
            // Committing moves the cursor past the character that insertChar left under it.
            getModel().moveRight();
            timedOut = true;
        }
    }

    /**
     * Returns whether key differs from the last key; a new key ends the pending character.
     */
    protected boolean isNewKey(int key) {
        if (key == lastKey) return false;
        committed = true;
        return true;
    }

    /**
     * Returns the next character of the key's cycle ('#' gives '_'), or 0 if the key has no character allowed here.
     * A cycle of one character is committed at once.
     */
    protected char nextChar(int key) {
        // Key codes are character codes, so key 50 ('2') picks index 2, "ABC2" in Latin. In mode 3
        // the key's own digit is the whole cycle.
        String keys = key == 35 ? "_" : mode == 3 ? String.valueOf((char) key)
                : (mode == 2 ? CYRILLIC : LATIN)[key - 48];
        StringBuffer cycle = new StringBuffer();
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            // Each character is classed as digit 1, Latin 2, '_' 16, Cyrillic (U+0410 and up) 128,
            // and anything else 4, then kept only if type has that bit.
            int kind = c >= '0' && c <= '9' ? 1 : c >= 'A' && c <= 'Z' ? 2 : c == '_' ? 16 : c >= '\u0410' ? 128 : 4;
            if ((type & kind) != 0) cycle.append(c);
        }
        if (cycle.length() == 0) return 0;
        // The cycle restarts after a commit or on another key and otherwise wraps. With type 2,
        // four taps on key 2 give A, B, C, A.
        tapIndex = committed || key != lastKey ? 0 : (tapIndex + 1) % cycle.length();
        // A one-character cycle, such as a digit in mode 3, has nothing to cycle to, so it is
        // final at once.
        committed = cycle.length() == 1;
        editing = true;
        return cycle.charAt(tapIndex);
    }

    /**
     * The key handling of TextField and InputField over their model; up and down are left to the list.
     */
    public final boolean handleInput(int button, int key) {
        EditableText model = getModel();
        // Code 0 carries no key and is refused before a pending commit is cancelled.
        if (key == 0) {
            return false;
        }

        boolean redraw = false;
        // Stops the pending timer so it cannot move the cursor while this key is being applied.
        cancelCommit();

        // A different key ends the pending multi-tap character, so the cursor first moves past it.
        if (! committed && isNewKey(key)) {

            model.moveRight();
        }

        // Captured before the edits below so the insert decides between insert and overwrite by the
        // state on entry.
        boolean wasCommitted = committed;

        // With a pending character, left first passes it (above) and then steps back, leaving the
        // cursor on it, now committed.
        if (key == -3) {
            redraw = model.moveLeft();
        }

        if (key == -4) {
            redraw = model.moveRight();
        }

        // Only editing is gated; the arrows still move the cursor.
        if (enabled) {

            // Key 42 ('*') and the soft keys -7 and -8 all delete.
            if (key == 42 || key == -8 || key == -7) {
                model.backspace();
                redraw = true;
            }

            // '#' and the digits 0 to 9 feed multi-tap; a 0 from nextChar means no character, and the
            // key is not consumed.
            if (key == 35 || key >= 48 && key <= 57) {
                char c = nextChar(key);
                // The key is refused before scheduleCommit, and lastKey keeps its previous value.
                if (c == 0) {
                    return false;
                } else {
                    model.insertChar(c, wasCommitted);
                }

                // Moves past the character once committed; otherwise the next press of the same key
                // overwrites it.
                if (committed) {
                    model.moveRight();
                }

                redraw = true;
            }
        }

        // Called after every key, but it starts a timer only while a character is pending.
        scheduleCommit();
        lastKey = key;

        return redraw;
    }

    void setFocused(boolean f) {
        focused = f;
        if (!f) {
            cancelCommit();
            // Losing focus commits the pending character at once instead of after the delay.
            commit();
        }
    }
}
