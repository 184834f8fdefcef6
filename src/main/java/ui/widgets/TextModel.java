/*
 * Holds editable text in a StringBuffer, splits it into wrapped lines measured with the owning
 * field's font, and tracks a cursor in two ways: as a text index, and as a line and column inside
 * a scrolling window of visibleLines lines. Every edit calls rewrap, which rebuilds the segment
 * list from scratch. moveCursor or setCursor then updates the cursor fields by looking the cursor
 * up in that list. Adjacent segments share their boundary position, the end of one being the start
 * of the next, so a cursor on a boundary matches two segments.
 */
package ui.widgets;

import java.util.Vector;

public final class TextModel implements EditableText {

   // 1: wrap lines at spaces, 2: wrap at any character
   public byte mode = 1;

   /**
    * TextLine entries in text order, rebuilt on each rewrap; the list is empty when the text is
    * empty.
    */
   protected Vector segments;

   protected TextLine currentSegment;

   /**
    * cursor is an index into text, segmentOffset is its column inside currentSegment, and
    * visibleLine is its row inside the window that starts at segment firstLine.
    */
   protected int cursor = 0, segmentOffset = 0, visibleLine = 0;

   protected StringBuffer text;

   /**
    * visibleLines is the window height in lines, and maxWidth is the line width in pixels used for
    * wrapping.
    */
   int visibleLines, maxWidth, firstLine = 0;
   private InputField field;

   public TextModel(InputField field, int visibleLines, int maxWidth) {
      text = new StringBuffer();
      segments = new Vector();
      this.visibleLines = visibleLines;
      this.maxWidth = maxWidth;
      this.field = field;
      this.firstLine = 0;
      this.cursor = 0;
      this.segmentOffset = 0;
      this.visibleLine = 0;
      this.currentSegment = new TextLine() {{this.from = 0; this.to = 0;}};
   }

   private void rewrap() {
      int cursor, start, width;
      char c;
      int l = text.length();
      segments.removeAllElements();
      if (l == 0) return;
      // Mode 2 grows each line one char at a time until its measured width exceeds maxWidth, ends
      // the line before the overflowing char, and starts the next line at that char.
      if (mode == 2) {
         cursor = 0;
         while (true) {
            start = cursor;
            do {
               cursor++;
               if (cursor > text.length()) break;
            } while (field.font.charsWidth(text.toString().toCharArray(), start, cursor - start) <= maxWidth);
            addSegment(start, cursor - 1);
            if (cursor > text.length()) break;
            // Steps back so that the char which overflowed becomes the start of the next line.
            cursor--;
         }
      } else if (mode == 1) {
         start = 0;
         // n remembers the last space seen in the current line; width starts at 1 and gains each
         // char's width.
         int n = -1;
         width = 1;

         for (int i = 0; i < l; i++) {
            c = text.charAt(i);
            if (c == '\n') {
               addSegment(start, i);
               start = i + 1;
               n = start;
               width = 1;
            } else {
               if (c == ' ') {
                  n = i;
                  // A space at the very start of a line is skipped by moving the line start past
                  // it.
                  if (start == i) {
                     start++;
                     continue;
                  }
               }

               if ((width += field.font.charWidth(c)) >= maxWidth) {
                  // Breaks after the last space when the line has one, else at the current char,
                  // then resumes scanning from the break. With maxWidth 20 and 6-pixel chars, "ab
                  // cd" reaches 25 at 'c', so the first line runs from 0 to 3 and the next starts
                  // at 'c'.
                  int breakAt = n > start ? n + 1 : i;
                  addSegment(start, breakAt);
                  start = n = breakAt;
                  width = 1;
                  i = breakAt - 1;
               }
            }
         }

         // The last line runs to the end of the text.
         addSegment(start, l);
      }
   }

   private void addSegment(final int start, final int end) {
      segments.addElement(new TextLine() {{this.from = start; this.to = end;}});
   }

   public final boolean moveLeft() {
      return moveCursor(-1, 0);
   }

   public final boolean moveRight() {
      return moveCursor(1, 0);
   }

   private boolean moveCursor(int x, int y) {
      int segCount = segments.size(), newSegIndex;
      if (y == 0) {
         // moving left/right, do nothing apart from setting the cursor position

      	cursor += x;

         // Moves that go out of range are clamped and reported as failed.
         if (cursor < 0) {
            cursor = 0;
            return false;
         }

         if (cursor > text.length()) {
            cursor = text.length();
            return false;
         }

         if ((newSegIndex = segmentIndexAt(cursor)) == -1) {
            return false;
         }
         currentSegment = (TextLine) segments.elementAt(newSegIndex);
         // A cursor on a shared boundary goes to the following line unless this is the last line,
         // so the end of a line is shown at the start of the next.
         if (cursor == currentSegment.to && newSegIndex != segCount - 1) {
            currentSegment = (TextLine) segments.elementAt(++newSegIndex);
         }
         segmentOffset = cursor - currentSegment.from;
         // Scrolls the window by at most one line per move.
         if (firstLine + visibleLine != newSegIndex) {
            visibleLine += newSegIndex - (firstLine + visibleLine);
            if (visibleLine >= visibleLines) {
               firstLine++;
               visibleLine--;
            } else if (visibleLine < 0) {
               if (firstLine > 0) {
                  firstLine--;
               }
               visibleLine++;
            }
         }
      }

      // else moving up/down
      if (y != 0 && segCount != 0) {

         // A vertical move changes the row, scrolls the window when the row leaves the visible
         // range, and then places the cursor at the same column on the new line.
         visibleLine += y;
         if (y > 0) {
            // get next segment
            if (visibleLine + firstLine >= segCount) {
               // can't move to next line
               visibleLine--;
               return true;
            }
            if (visibleLine >= visibleLines) {
               // scroll to next screen of segment lines
               firstLine++;
               visibleLine--;
            }

            // get currentSegment at new position
            try {
               currentSegment =
                  (TextLine) segments.elementAt(firstLine
                     + visibleLine);
            } catch (ArrayIndexOutOfBoundsException e) {
               return false;
            }
         }
         if (y < 0) {
            if (visibleLine < 0) {
               if (firstLine > 0) {
                  firstLine--;
               }
               visibleLine = 0;
            }
            try {
               currentSegment =
                  (TextLine) segments.elementAt(firstLine
                     + visibleLine);
            } catch (ArrayIndexOutOfBoundsException e) {
               return false;
            }
         }
         // keep cursor column
         if (currentSegment.from + segmentOffset > currentSegment.to) {
            // end-of-line
            cursor = currentSegment.to - 1;
            // When the new line is shorter than the remembered column, the cursor goes to its last
            // char.
            segmentOffset = (currentSegment.to - currentSegment.from) - 1;
         } else {
            // same column
            cursor = currentSegment.from + segmentOffset;
         }
      }
      return true;
   }

   public final boolean backspace() {
      // Moves left first and then deletes the char now under the cursor, so at position 0 nothing
      // is deleted and false is returned.
      if (moveLeft() && deleteChar()) {
         return true;
      }
      return false;
   }

   private boolean deleteChar() {
      if (cursor < 0)
         return false;
      if (cursor >= text.length())
         return false;
      text.deleteCharAt(cursor);
      // After the rewrap, a zero move recomputes the current line and the window for the unchanged
      // cursor index.
      rewrap();
      moveCursor(0, 0); // set cursor position
      return true;
   }

   public final boolean insertChar(char c, boolean insert) {
      if (cursor < 0)
         cursor = 0;
      if (!insert && cursor == text.length()) {
         // at the end there is nothing to overwrite
         insert = true;
      }
      if (insert) {
         text.insert(cursor, c);
      } else {
         text.setCharAt(cursor, c);
      }

      // The cursor index is not moved here, and the line fields keep their values from before the
      // edit.
      rewrap();
      return true;
   }
   public final String getText() {
      return text.toString();
   }
   public final void setText(String aString) {
      if (aString == null) {
         text = new StringBuffer();
      } else {
         text = new StringBuffer(aString);
      }
      rewrap();
      // Setting text puts the cursor at its end; with empty text no line matches, so the cursor
      // state stays at the origin.
      setCursor(text.length());
   }

   private int segmentIndexAt(int textPos) {
      int numSegments = segments.size();
      TextLine segment;
      for (int i = 0; i < numSegments; i++) {
         segment = (TextLine) segments.elementAt(i);
         // Both ends are inclusive and the first match wins, so a boundary position matches the
         // earlier of its two lines.
         if (textPos >= segment.from && textPos <= segment.to) {
            return i;
         }
      }
      return -1;
   }

   public final int getCursor() {
      return cursor;
   }
   private boolean setCursor(int textPos) {
      int newSegIndex;
      cursor = textPos;
      firstLine = 0;
      visibleLine = 0;
      segmentOffset = 0;
      currentSegment = new TextLine() {{this.from = 0; this.to = 0;}};

      if ((newSegIndex = segmentIndexAt(textPos)) == -1) {
         return false;
      }
      currentSegment = (TextLine) segments.elementAt(newSegIndex);

      // next move cursor down until its segment is visible
      while (firstLine + visibleLine != newSegIndex) {
         // move down
         if (++visibleLine >= visibleLines) {
            firstLine++;
            visibleLine--;
         }
      }
      segmentOffset = textPos - currentSegment.from;
      return true;
   }

   public final int getLength() {
      return text.length();
   }

   /**
    * Returns a fresh array, so changes to it do not reach the buffer.
    */
   public final char[] toCharArray() {
      return text.toString().toCharArray();
   }
}
