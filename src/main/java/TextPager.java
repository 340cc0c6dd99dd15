/*
 * Lays out text in a box and shows one page of it at a time. setText breaks the string into lines
 * that fit the text width and passes them to layoutLines, which works out how many lines fit and
 * can shrink the box to the text. paint draws the page starting at topLine, and handleInput moves
 * topLine by one line within bounds; both act on the lines of the last setText call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
   public int x;
   public int y;
   public int width;
   public int height;
   public String[] lines;
   public boolean hasScrollbar;
   public int visibleLines;
   public int padding = 4;
   public int spacing = 3;
   public int scrollbarWidth = 5;
   public int textWidth;
   public int textColor;
   public int borderColor;
   private int layoutMode;
   public int topLine;
   public int rowHeight = 16;
   public int cursorSize = 4;

   public TextPager(int x, int y, int width, int height, int textColor, int borderColor, int align, int layoutMode, boolean hasScrollbar) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.textColor = textColor;
      this.borderColor = borderColor;
      this.layoutMode = layoutMode;
      this.hasScrollbar = hasScrollbar;
   }

   // Wraps text to the available width; '|' forces a line break.
   public final void setText(String text) {
      this.lines = null;
      this.topLine = 0;
      int lineCount = 0;
      Vector lineVector = new Vector();
      int index = 0;
      StringBuffer buffer = new StringBuffer();
      // Example: width 100, padding 4 and a scrollbar of 5 leave 100 - 8 - 5 = 87 pixels per line.
      this.textWidth = this.width - this.padding * 2;
      if (this.hasScrollbar) {
         this.textWidth -= this.scrollbarWidth;
      }

      int wrapPos = 0;

      while (index < text.length()) {
         if (text.charAt(index) == '|') {
            lineVector.addElement(buffer.toString());
            buffer = new StringBuffer();
            index++;
            lineCount++;
         } else {
            buffer.append(text.charAt(index));
            // Measures the whole line so far after each character, so wrapping is per character,
            // not per word.
            int textWidth = AssetLoader.stringWidth(buffer.toString());
            index++;
            if (textWidth > this.textWidth) {
               // The overflowing character is removed and index stepped back, so it starts the
               // next line.
               buffer.setLength(buffer.length() - 1);
               index--;
               lineVector.addElement(buffer.toString());
               buffer = new StringBuffer();
               lineCount++;
            }

            // Flushes the last partial line; a trailing '|' adds no empty line, while '||' gives
            // an empty line between its neighbours.
            if (index == text.length() && buffer.length() > 0) {
               lineVector.addElement(buffer.toString());
               lineCount++;
            }
         }
      }

      // lineCount equals the vector's size here, since every addElement is paired with an
      // increment.
      this.lines = new String[lineCount];

      for (int i = 0; i < lineCount; i++) {
         this.lines[i] = (String)lineVector.elementAt(i);
      }

      this.layoutLines(this.lines);
   }

   // Low nibble 1 of layoutMode fits the width to the text, high nibble 0x10 fits the height to the visible lines.
   private void layoutLines(String[] inputLines) {
      int lineCount = inputLines.length;
      this.lines = inputLines;
      // Adding one spacing back allows for n lines needing only n-1 gaps: height 100, padding 4,
      // spacing 3 and lineHeight 14 give (100 - 8 + 3) / 17 = 5 lines.
      int spaceNeeded = this.height - this.padding * 2 + this.spacing;
      this.visibleLines = spaceNeeded / (AssetLoader.lineHeight + this.spacing);
      if (this.visibleLines > lineCount) {
         // Capped so paint does not index past the last line.
         this.visibleLines = lineCount;
      }

      if ((this.layoutMode & 15) == 1) {
         int maxWidth = 0;

         for (int i = 0; i < lineCount; i++) {
            int lineWidth = AssetLoader.stringWidth(this.lines[i]);
            if (lineWidth > maxWidth) {
               maxWidth = lineWidth;
            }
         }

         // The fitted width keeps room for the scrollbar, so a later setText wraps at the same
         // textWidth.
         this.width = maxWidth + this.padding * 2 + (this.hasScrollbar ? this.scrollbarWidth : 0);
      }

      if ((this.layoutMode & 240) == 16) {
         // With the numbers above this gives 8 + 17 * 5 = 93, which keeps one spacing after the
         // last line.
         this.height = this.padding * 2 + (AssetLoader.lineHeight + this.spacing) * this.visibleLines;
      }
   }

   public final void paint(Graphics g) {
      AssetLoader.setFont(Font.SIZE_MEDIUM);
      g.setFont(AssetLoader.font);
      int displayOffset = AssetLoader.lineHeight + this.spacing;

      // Rows step by lineHeight plus spacing from y; only x is inset by padding.
      for (int i = this.topLine; i < this.topLine + this.visibleLines; i++) {
         AssetLoader.drawText(
            g, this.lines[i], this.textColor, this.borderColor, this.x + this.padding, this.y + displayOffset * (i - this.topLine), this.textWidth, AssetLoader.lineHeight, this.rowHeight, this.cursorSize
         );
      }
   }

   public final void handleInput() {
      if (this.lines == null || this.lines.length == 0) {
         return;
      }

      // One key mask scrolls up a line and another down; scrolling up stops at topLine 0.
      if (GameCanvas.wasPressed(20500)) {
         this.topLine--;
         if (this.topLine < 0) {
            this.topLine = 0;
            return;
         }
      } else if (GameCanvas.wasPressed(41280)) {
         this.topLine++;
         // Clamped so the last page ends on the last line: with 10 lines and 5 visible, topLine
         // stops at 5.
         if (this.topLine + this.visibleLines > this.lines.length) {
            this.topLine = this.lines.length - this.visibleLines;
         }
      }
   }
}
