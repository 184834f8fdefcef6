package ui.widgets;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Base of the application's canvas: the screen size, the default font and the last key event, which the main loop
 * reads and clears.
 */
public class BaseCanvas extends GameCanvas {

    public static int screenWidth;
    public static int screenHeight;
    public static boolean needsRepaint;

    /**
     * The system font, ready before the first label or text field is built.
     */
    public static TextRenderer defaultFont = new TextRenderer();

    static {
        defaultFont.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        defaultFont.setUseSystemFont(true);
    }

    /**
     * The key code of the last press; the main loop sets it back to 0 once handled.
     */
    public int lastKeyCode;

    /**
     * The GameCanvas state bit of the game action held down (e.g. UP_PRESSED), 0 once released.
     */
    public int keyState;

    protected BaseCanvas() {
        // Passing false keeps key events coming, so keyPressed and keyReleased below are still
        // called for game keys.
        super(false);
    }

    /**
     * Returns a new blank canvas, used to read the full-screen size.
     */
    public static BaseCanvas getInstance() {
        return new BaseCanvas();
    }

    protected void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        int action = getGameAction(keyCode);
        // Keys without a game action give 0. Otherwise the bit matches GameCanvas, e.g. UP (1)
        // gives 1 << 1 = UP_PRESSED.
        keyState = action == 0 ? 0 : 1 << action;
    }

    protected void keyReleased(int keyCode) {
        // Any release clears the state, even while another key is still held.
        keyState = 0;
    }
}
