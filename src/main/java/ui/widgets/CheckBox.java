/*
 * A label with a square check mark drawn to the left of its text, either as an outlined box with
 * an X or as a region cut from a box image. When a partner box is set, selecting this box makes
 * the pair behave like radio buttons.
 */
package ui.widgets;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A checkable label, used to toggle an option on and off.
 */
public final class CheckBox extends LabelItem {

   /**
    * Creates a new CheckBox with the given label text and checked or unchecked state.
    */
   public CheckBox(String text, boolean checked) {
      super(text);
      // Widens the content to make room for the box plus a 10-pixel gap before the text; boxSize
      // is already set here, because field initializers run right after super(text).
      this.contentWidth += boxSize + 10;
      this.checked = checked;
      selectable = true;
   }

   /**
    * The box side is the item height less 3, measured once the label has been built.
    */
   private int boxSize = getHeight() - 3;

   public boolean checked;

   public final void paint(Graphics g) {
      fillBox(g, getBackColor(), getX(), getY(), getWidth(), getHeight());
      g.setColor(getTextColor());
      font.drawString(g, text,
         getX() + marginLeft + boxSize + 10, getY() + marginTop,
         Graphics.TOP | Graphics.LEFT
         );
      // Without an image the box is an outline, and a checked box gets both diagonals, which form
      // an X.
      if (boxImage == null) {
         g.drawRect(getX() + marginLeft,
            getY() + marginTop + 1,
            boxSize, boxSize);
         if (checked) {
        	 g.drawLine(getX() + marginLeft, getY() + marginTop + 1,
            getX() + marginLeft + boxSize, getY() + marginTop + boxSize + 1);
            g.drawLine(getX() + marginLeft + boxSize, getY() + marginTop + 1,
            getX() + marginLeft, getY() + marginTop + boxSize + 1);
         }
      } else {
         // The box image holds the checked glyph at imageX and the unchecked glyph right after it,
         // boxSize pixels further along.
         int srcX = checked ? imageX : imageX + boxSize;
         g.drawRegion(boxImage, srcX, 0, boxSize, boxSize, 0, getX() + marginLeft + 1, getY() + 1,
            Graphics.TOP | Graphics.LEFT);
      }
      if (focused) {
         drawFrame(g, getBorderColor(), getX(), getY(), getWidth() - 1, getHeight() - 1);
      }
   }

   public final boolean handleInput(int button, int key) {
      // Only the select keys count, and the event is consumed only when a partner exists. Checking
      // an unchecked box unchecks the partner; selecting a box that is already checked leaves both
      // boxes unchanged.
      if ((key == -5 || key == -6)) {
			if (partner != null) {
            if (! checked) {
               checked = ! checked;
               partner.checked = ! checked;
            }
				return true;
			}
      }
      return false;
   }
   /**
    * Flips this box alone and does not touch any partner.
    */
   public final void toggle() { checked = ! checked; }
   private CheckBox partner;
   private Image boxImage;
   private int imageX;
}
