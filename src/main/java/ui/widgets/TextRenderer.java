/*
 * Measures and draws text with either a system Font or a bitmap font sliced from images by a table
 * of glyph offsets; setUseSystemFont chooses between them. The ready flag, computed only in
 * setUseSystemFont, gates every method: until it is true, drawing does nothing and measurements
 * return 0. In bitmap mode, charIndex maps each char to a glyph index, and that index selects both
 * the glyph's width and its source region. A second image supplies alternate glyphs.
 */
package ui.widgets;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders text either with a system font or with a bitmap font.
 *
 * <p>A bitmap font is a horizontal row of glyphs in an image plus a table of glyph offsets; the table holds one entry
 * more than there are glyphs, so that a glyph's width is array[i + 1] - array[i].</p>
 */
public final class TextRenderer {

   public Font font;
   private Image fontImage;
   private Image altFontImage;
   private short[] charOffsets;
   private boolean useSystemFont = true;
   private boolean ready = false;

   public final void setUseSystemFont(boolean b) {
      useSystemFont = b;
      // System mode needs a font; bitmap mode needs both images and the offset table. Because
      // ready is set only here, these fields must be in place before this call.
      ready = (b && font != null) || (! b && fontImage != null && altFontImage != null && charOffsets != null);
   }

   public final void drawString(Graphics g, String str, int x, int y, int anchor) {
      if (ready && str != null) {
         if (useSystemFont) {
            // use system default font rendering
            g.setFont(font);
            g.drawString(str, x, y, anchor);
         } else {
            char[] chars = str.toCharArray();
            drawChars(g, chars, 0, chars.length, x, y, anchor, false);
         }
      }
   }
   public final void drawChars(Graphics g, char[] chars, int o, int l, int x, int y, int anchor, boolean alt) {
      if (ready && chars != null) {
         if (useSystemFont) {
            g.setFont(font);
            g.drawChars(chars, o, l, x, y, anchor);
         } else {
            // Bitmap glyphs are always drawn from the top-left, so other anchors are applied by
            // shifting the start point; a 30-pixel string anchored RIGHT at x 100 starts at 70.
            if ((anchor & Graphics.RIGHT) != 0) x -= charsWidth(chars, o, l);
            if ((anchor & Graphics.HCENTER) != 0) x -= charsWidth(chars, o, l) / 2;
            if ((anchor & Graphics.BOTTOM) != 0) y -= getLineHeight();
            if ((anchor & Graphics.VCENTER) != 0) y -= getLineHeight() / 2;
            int tx = 0, ty = 0;
            for (int i = o; i < chars.length && i < o + l; i++) {
               // A newline returns to the left edge one line lower; it maps to no glyph, so it
               // adds no width.
               if (chars[i] == '\n') {
                  tx = 0;
                  ty += getLineHeight();
               }
               tx += drawChar(g, chars[i], x + tx, y + ty, alt);
            }
         }
      }
   }
   public final int drawChar(Graphics g, char c, int x, int y, boolean alt) {
      if (!ready) return 0;
      int charWidth;
      if (useSystemFont) {
         g.setFont(font);
         g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
         charWidth = font.charWidth(c);
      } else {
         int ci = charIndex(c);
         // Chars that map to no glyph draw nothing and advance by 0.
         if (ci < 0 || ci > charOffsets.length) return 0;
         charWidth = glyphWidth(ci);
         g.drawRegion(alt ? altFontImage : fontImage, // the font image
                 charOffsets[ci], 0, // character offset in font image
                 charWidth, getLineHeight(), 0, // character dimensions
                 x, y, Graphics.TOP | Graphics.LEFT // anchors
         );
      }
      return charWidth;
   }
   public final int stringWidth(String str) {
      char[] chars = str.toCharArray();
      return charsWidth(chars, 0, chars.length);
   }
   public final int charsWidth(char[] chars, int o, int l) {
      if (ready && chars != null) {
         int w = 0;
         if (useSystemFont) {
            w += font.charsWidth(chars, o, l);
         } else {
            for (int i = o; i < chars.length && i < o + l; i++) {
               w += glyphWidth(charIndex(chars[i]));
            }
         }
         return w;
      }
      return 0;
   }
   public final int charWidth(char c) {
      if (!ready) {
         return 0;
      } else if (useSystemFont) {
         return font.charWidth(c);
      } else {
         return glyphWidth(charIndex(c));
      }
   }
   public final int getLineHeight() {
      if (! ready) {
         return 0;
      } else if (useSystemFont) {
         return font.getHeight();
      } else {
         // Every bitmap glyph is as tall as the font image.
         return fontImage.getHeight();
      }
   }

   // get single-character glyph width
   private int glyphWidth(int index) {
      // The index -1 that charIndex gives for unknown chars yields width 0.
      if (index < 0 || index > charOffsets.length)
         return 0;
      return charOffsets[index + 1] - charOffsets[index];
   }

   // get single-character index from Unicode value; a 38-entry table only holds digits, '_' and Latin capitals
   private int charIndex(char c) {
      int i;
      // 38 offsets describe 37 glyphs, which are the 10 digits, the underscore and the 26
      // capitals, in the string's order.
      if (charOffsets.length == 38) {
         return "1234567890_QWERTYUIOPASDFGHJKLZXCVBNM".indexOf(c);
      } else {
         i = "1234567890_+- %@.:/!?QWERTYUIOPASDFGHJKLZXCVBNM\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f".indexOf(c);

         if (i == -1) {
            if (c == '(') {
               // The string above holds 79 glyphs: 21 digits and symbols, 26 Latin capitals and 32
               // Cyrillic capitals. The parentheses therefore follow at 79 and 80.
               i = 79;
            } else if (c == ')') {
               i = 80;
            } else {
               // lower-case Cyrillic uses the upper-case glyphs
               i = "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f".indexOf(c);
               // Adding 47, the number of glyphs before the Cyrillic capitals, maps each
               // lower-case letter onto its capital.
               if (i != -1) i += 47;
            }
         }

         return i;
      }
   }
}
