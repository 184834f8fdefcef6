package ui.widgets;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class of drawable UI elements: bounds, colors, an optional off-screen buffer and an optional scroll
 * decoration.
 */
public abstract class Widget {

    protected int left;
    protected int top;
    protected int width;
    protected int height;

    protected Image buffer;
    
    protected int backgroundColor = -1;
    protected int focusColor = 0xFFFF;
    protected int textColor = 0xFFFFFF;
    protected int shadowColor = 0x242424;
    protected int highlightColor = 0xFFFF;
    protected int accentColor = 0xFF8000;
    protected ScrollList decoration;
    
    public boolean hovered = false;
    public boolean active = false;
    public Widget(int x, int y, int width, int height) {
        this.left = x;
        this.top = y;
        this.width = width;
        this.height = height;
           
    }

    /**
     * Paints this element's content to the given {@linkplain javax.microedition.lcdui.Graphics Graphics} context.
     */
    public abstract void paintContent(Graphics g);
    
    public abstract void paintBackground(Graphics g);

    /**
     * Sets the clip to this component's bounds and clears them with the background color, if one is set.
     * <p>This method can be overridden to configure special components' background.</p>
     */
    public void paintBase(Graphics g) {
        applyClip(g);
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(left, top, width, height);
        }
    }

    /**
     * Paints the base, the content and the decoration, if present. With an off-screen buffer the painting goes into
     * the buffer, which is then drawn at this component's position. The Graphics color is restored afterwards.
     */
    public final void render(Graphics g) {
    	int savedColor = g.getColor();
    	Graphics original = g; 
    	// With a buffer, painting goes to the buffer's Graphics while the original context is kept
    	// to copy the image back.
    	if(buffer != null)
    		g = this.buffer.getGraphics();
        paintBase(g);
        applyClip(g);
        paintContent(g);
            if (decoration != null) {
               decoration.paint(g);
            }
        // The color is restored on the Graphics that was painted into, which is the buffer's
        // context when a buffer is set.
        g.setColor(savedColor);
        if(g != original)
        	original.drawImage(this.buffer, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the up and down arrows that the scroll decoration reports.
     */
    protected final void paintDecoration(Graphics g) {
        if (decoration == null) return;
        int flags = decoration.scrollState();
        // draw up|down arrows
        if (flags == 0) return;
        // up arrow
        if ((flags & 1) > 0) {
            drawArrowHead(g, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight - 12, 4, 1, 0xF26522);
        }
        // down arrow
        if ((flags & 2) > 0) {
            drawArrowHead(g, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight - 3, 4, 2, 0xF26522);
        }
    }

    // draws a triangle row by row; up == 2 makes the rows go upwards
    private static void drawArrowHead(Graphics g, int x1, int y1, int height, int up, int color) {
        int direction = 1;
        if (up == 2) direction = -1;
        if (color != -1) g.setColor(color);
        for (int i = 0; i < height; i++) {
             // Each row widens by 2 pixels while moving one pixel left, giving a symmetric
             // triangle.
             g.drawLine(x1, y1, x1 + (i * 2), y1);
             x1--;
             y1 += direction;
        }
    }

    /**
     * Handles a key event; returns whether the event was consumed.
     */
    public boolean handleKey(int button, int key) {
        return false;
    }
    /**
     * Indicates whether this component can handle user events.
     */
    public boolean isFocusable() { return false; }
    /**
     * Sets the clip to this component's bounds.
     */
    protected final void applyClip(Graphics g) {
        setClipRect(g, left, top, width, height);
    }
    /**
     * Sets the given Graphics context's clip to the given rectangle, with its origin no less than this component's
     * origin and its size no more than this component's size.
     */
    protected final void setClipRect(Graphics g, int x, int y, int w, int h) {
        // Combines the largest origin with the smallest size; the request is not offset, so a
        // shifted rectangle can still extend past this component.
        g.setClip(Math.max(left, x), Math.max(top, y), Math.min(width, w), Math.min(height, h));
    }
    /**
     * Draw a string to the given Graphics context at the given coordinates relative to this component's origin.
     *
     * <p>This method does not affect the clip of the Graphics context.</p>
     *
     */
    public final void drawText(Graphics g, String string, int x, int y, int anchor) {
		g.drawString(string, left + x, top + y, anchor);
	}
    /**
     * Draws a rectangle outline in the given color; does nothing for color -1.
     */
    public static void drawFrame(Graphics g, int color, int x, int y, int width, int height) {
        if (color != -1) {
            g.setColor(color);
            g.drawRect(x, y, width, height);
        }
    }

    /**
     * Draws a filled rectangle in the given color; does nothing for color -1.
     */
    public static void fillBox(Graphics g, int color, int x, int y, int width, int height) {
        if (color != -1) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
    }
    /**
     * Renders a progress bar: a black background, the filled part and a grey frame.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int offset, int max, int value) {
        fillBox(g, 0, x, y, width, height);
        if (max > 0) {
            fillBox(g, 0x99F26522, x + offset, y,
                    Math.min(width - offset, value == 0 ? 0 : Math.max(2, (value * width) / max)), height);
        }
        drawFrame(g, 0xBFBFBF, x, y, width, height);
    }
}
