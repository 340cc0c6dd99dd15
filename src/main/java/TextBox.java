/*
 * Shows character-wrapped text in a clipped rectangle. setText splits the string into lines that
 * fit the box width. Each paint call centres the lines vertically when they fit; otherwise it
 * draws them shifted by a scroll offset, with up and down arrows. paint reads scrollMode on every
 * call and moves the text by one line per call while the mode is held.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox
{
   private int originX;
   private int originY;
   private int width;
   private int height;
   private Vector lines = new Vector();
   /**
    * White, as RGB 0xFFFFFF.
    */
   public int color = 16777215;
   private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Zero or a negative multiple of the font height, bounded below by the height of the lines that
    * do not fit.
    */
   private int scrollOffset = 0;
   /**
    * -2 scrolls down and -1 scrolls up, by one line per paint; other values leave the offset
    * alone.
    */
   public int scrollMode;
   
   public TextBox(int x, int y, int width, int height)
   {
      this.originX = x;
      this.originY = y;
      this.width = width;
      this.height = height;
      this.setFont(this.font);
   }
   
   private void setFont(Font font)
   {
      this.font = font;
   }
   
   public final void setText(String text)
   {
      // Wraps 6 px narrower than the box, leaving room for the scroll arrows drawn in its
      // rightmost 6 px. The new text replaces the old and is shown from its top.
      this.lines.removeAllElements();
      this.scrollOffset = 0;
      wrapLines(text,this.width - 6,this.font);
   }
   
   public final void paint(Graphics graphics)
   {
      graphics.setColor(color);
      graphics.setFont(this.font);
      String[] items = new String[this.lines.size()];
      for (int i = 0; i < this.lines.size(); ++i)
      {
         items[i] = (String)this.lines.elementAt(i);
      }
      
      graphics.setClip(originX, originY, width, height);
      // Scrolling applies once the lines are as tall as the box or taller.
      if (items.length * this.font.getHeight() >= this.height)
      {
         for (int i = 0; i < items.length; ++i)
         {
            // scrollOffset is zero or negative and moves the text up.
            graphics.drawString(items[i], this.originX, this.scrollOffset + this.originY + i * this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
         }
         
         // arrow hinting that more text follows below
         if (-1 * this.scrollOffset < (items.length - this.height / this.font.getHeight()) * this.font.getHeight())
         {
            graphics.fillTriangle(this.originX + this.width - 3, this.originY - 10 + this.height, this.originX + this.width, this.originY - 10 + this.height - 5, this.originX + this.width - 6, this.originY - 10 + this.height - 5);
         }
         
         // arrow hinting that text was scrolled up
         if (this.scrollOffset != 0)
         {
            graphics.fillTriangle(this.originX + this.width - 3, this.originY + 10, this.originX + this.width, this.originY + 10 + 5, this.originX + this.width - 6, this.originY + 10 + 5);
         }
         
         if (this.scrollMode == -2)
         {
            // Example: a 100 px box, a 15 px font and 10 lines let 6 lines fit, so the offset can
            // fall to -(10 - 6) * 15 = -60 and stops there.
            if (-1 * this.scrollOffset < (items.length - this.height / this.font.getHeight()) * this.font.getHeight())
            {
               this.scrollOffset -= this.font.getHeight();
            }
         }
         else if (this.scrollMode == -1 && this.scrollOffset < 0)
         {
            this.scrollOffset += this.font.getHeight();
         }
      }
      else
      {
         for (int i = 0; i < items.length; ++i)
         {
            // Centred: 2 lines of 15 px in a 100 px box start 35 px below originY.
            graphics.drawString(items[i], this.originX, this.originY + (this.height - items.length * this.font.getHeight()) / 2 + this.font.getHeight() * i, Graphics.TOP | Graphics.LEFT);
         }
      }
      
      // Resets the clip to a fixed 240 x 320 area, not to the clip in force before paint.
      graphics.setClip(0, 0, 240, 320);
   }
   
   /**
    * Fills lines greedily one character at a time, ignoring word breaks.
    */
   private void wrapLines(String text,int maxWidth,Font font)
   {
      char[] chars = text.toCharArray();
      StringBuffer sb = new StringBuffer(10);
      boolean reachEnd = false;
      int length = chars.length;
      for (int i = 0; i < length; ++i)
      {
         char cr = chars[i];
         // A newline ends the line without being stored, and carriage returns are dropped.
         if (cr == '\n')
         {
            reachEnd = true;
         }
         else if (cr != '\r')
         {
            sb.append(cr);
            // When the new character overflows, it is removed, the line is ended and i is stepped
            // back, so the same character starts the next line.
            if (font.stringWidth(sb.toString()) > maxWidth)
            {
               reachEnd = true;
               sb.deleteCharAt(sb.length() - 1);
               --i;
            }
            
            // The last character flushes the final partial line.
            if (i == length - 1)
            {
               reachEnd = true;
            }
         }
         
         if (reachEnd)
         {
            this.lines.addElement(sb.toString());
            sb = new StringBuffer(10);
            reachEnd = false;
         }
      }
   }
}
