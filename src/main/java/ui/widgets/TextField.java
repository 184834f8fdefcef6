/*
 * A single-line text input that paints its model's text inside a framed box and draws a cursor
 * while focused. It can mask every character with one replacement char. Paint first asks
 * getDisplayChars for the characters; that call also records the text length and the cursor's
 * pixel offset in fields that the rest of paint reads.
 */
package ui.widgets;

import javax.microedition.lcdui.Graphics;

public final class TextField extends MultiTapField {

   public TextField(int maxLength, int type, int width) {
      super(type);
      setFont(BaseCanvas.defaultFont);
      // maxLength is the most characters the field holds.
      model = new TextBuffer(maxLength);
      setText(null);
      // The height is one text line plus 4 pixels, matching the 2-pixel inset on each side that
      // paint uses.
      contentHeight = 4 + font.getLineHeight();
      this.contentWidth = width;
   }
   public final void setText(String str) {
      model.setText(str);
   }
   public final String getText() {
      return model.getText();
   }
   protected final EditableText getModel() {
      return model;
   }

   /**
    * The value '\0' means no masking; any other char replaces every displayed character.
    */
   public char mask = '\0';
   protected int cursorIndex, cursorX, textLength;
   protected EditableText model;

   /**
    * Also sets textLength and, when cursorPos is true, cursorIndex and cursorX; paint reads all
    * three after this call.
    */
   private char[] getDisplayChars(boolean cursorPos) {
      char[] chars;
      textLength = model.getLength();
      if (mask != '\0') {
         chars = new char[textLength];
         for (int i = 0; i < textLength; i++) {
            chars[i] = mask;
         }
      } else {
         chars = model.toCharArray();
      }

      if (cursorPos) {
         cursorIndex = model.getCursor();
         cursorX = 0;
         if (mask == '\0') {
            cursorX += font.charsWidth(chars, 0, cursorIndex);
         } else {
            // Masked glyphs all share one width, so the offset is a product; with a 5-pixel mask
            // char and the cursor at 3 it is 15.
            cursorX += font.charWidth(mask) * cursorIndex;
         }
      }
      return chars;
   }
   public final void paint(Graphics g) {
      int ty = getY() + marginTop, tx = getX() + marginLeft;
      fillBox(g, getBackColor(), tx, ty, contentWidth, contentHeight);
      drawFrame(g, getBorderColor(), tx, ty, contentWidth - 1, contentHeight - 1);
      char[] chars = getDisplayChars(focused);
      int charsLength = textLength, textX = 0, textY = 0;
      tx += 2;
      ty += 2;
      if (chars.length != 0) {
         theme.setClipRect(g, tx, ty, contentWidth - 4, contentHeight - 4);
         // While focused, the text is always left-aligned so that cursorX, measured from the left
         // edge, lines up with the drawn characters.
         switch (focused ? Graphics.LEFT : alignment) {
            case Graphics.LEFT:
            default: break;
            case Graphics.HCENTER: textX += contentWidth / 2 - 2; break;
            case Graphics.RIGHT: textX += contentWidth - 4; break;
         }
         textY = 0;
         int anchor = Graphics.TOP | (focused ? Graphics.LEFT : alignment);
         g.setColor(getTextColor());
         font.drawChars(g, chars, 0, charsLength, tx + textX, ty + textY, anchor, focused);
         theme.applyClip(g);
      }
      if (focused) {
         int cursorHeight = font.getLineHeight(), cursorWidth;
         int x = tx + cursorX;
         int y = ty;

         g.setColor(0xffff);
         // At the end of the text, or when committed, the cursor is a 1-pixel bar. Otherwise it is
         // a block over the current char, which is then redrawn in color 0 using the alternate
         // glyphs.
         if (committed || chars.length == cursorIndex) {
            g.fillRect(x, y, 1, cursorHeight);
         } else {
            char currentChar = chars[cursorIndex];
            cursorWidth = font.charWidth(currentChar);

            g.fillRect(x, y, cursorWidth + 1, cursorHeight);
            g.setColor(0);
            theme.setClipRect(g, x, y, cursorWidth, cursorHeight);
            font.drawChar(g, currentChar, x, y, true);
            theme.applyClip(g);
         }
      }
   }
}
