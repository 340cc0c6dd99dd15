/*
 * Scrolls a view over a world using a tile-aligned back buffer a little larger than the view,
 * treated as a ring. scroll moves the world offset and finds where the view's top-left corner
 * falls in the buffer. It also counts how many tile columns or rows slid past either edge, so the
 * caller can redraw them. draw copies the view out of that ring in up to four rectangles. With
 * buffered false no image is made and only offsetX and offsetY move. reset and scroll only ever
 * set the wrapped flags; neither clears them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBuffer
{
   public int offsetX;
   public int offsetY;
   public short screenX;
   public short screenY;
   public short viewWidth;
   public short viewHeight;
   public short extraCols;
   public short extraRows;
   /**
    * Slack in pixels between the buffer's left edge and the view's left edge; residualRight is the
    * same on the right. Their sum stays bufferWidth - viewWidth, because scroll adds to one
    * exactly what it takes from the other.
    */
   private short residualX;
   private short residualRight;
   private short residualY;
   private short residualBottom;
   /**
    * Ring size in tiles, equal to bufferWidth / tileWidth and bufferHeight / tileHeight; colWrap
    * and rowWrap are kept modulo these.
    */
   public short wrapWidth;
   public short wrapHeight;
   public short tileWidth;
   public short tileHeight;
   public short bufferWidth;
   public short bufferHeight;
   /**
    * Buffer pixel coordinates of the view's top-left corner, which is offsetX and offsetY taken
    * modulo the buffer size.
    */
   public short srcX;
   public short srcY;
   /**
    * Columns or rows crossed by the latest scroll call; zeroed at the start of every call.
    */
   public short shiftCols;
   public short shiftRows;
   /**
    * Running column and row counts modulo wrapWidth and wrapHeight; colTotal and rowTotal keep the
    * same counts without wrapping.
    */
   public short colWrap;
   public short rowWrap;
   public short colTotal;
   public short rowTotal;
   public boolean wrappedLeft;
   public boolean wrappedRight;
   public boolean wrappedUp;
   public boolean wrappedDown;
   public Image backBuffer;
   public Graphics backGraphics;
   public boolean buffered;
   
   public ScrollBuffer(int screenX, int screenY, int viewWidth, int viewHeight, int tileWidth, int tileHeight, int fillColor, boolean buffered)
   {
      this.screenX = (short)screenX;
      this.screenY = (short)screenY;
      this.viewWidth = (short)viewWidth;
      this.viewHeight = (short)viewHeight;
      this.buffered = buffered;
      // An unbuffered instance keeps its tile and buffer sizes at 0 and has no back buffer.
      if (!this.buffered)
      {
         return;
      }
      // A tileWidth or tileHeight of 0 throws ArithmeticException here, on the integer division.
      this.extraCols = (short)(viewWidth / tileWidth + 2);
      this.extraRows = (short)(viewHeight / tileHeight + 2);
      this.tileWidth = (short)tileWidth;
      this.tileHeight = (short)tileHeight;
      // With a 240 px view and 16 px tiles this gives 240 / 16 + 3 = 18 columns, so the buffer is
      // 288 px wide and starts with 48 px of slack right of the view.
      this.wrapWidth = (short)(viewWidth / tileWidth + 3);
      this.wrapHeight = (short)(viewHeight / tileHeight + 3);
      this.bufferWidth = (short)((viewWidth / tileWidth + 3) * tileWidth);
      this.bufferHeight = (short)((viewHeight / tileHeight + 3) * tileHeight);
      this.backBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      AssetLoader.log("Create BackBuffer : " + this.bufferWidth + " x " + this.bufferHeight);
      this.backGraphics = this.backBuffer.getGraphics();
      this.backGraphics.setColor(fillColor);
      this.backGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
      // reset must run last because it derives the right and bottom slack from the buffer size
      // computed just above.
      this.reset();
   }
   
   public final int getCenterX()
   {
      // World x at the middle of the view; for example, offsetX 100 with a 240 px view gives 220.
      return this.offsetX + (this.viewWidth >> 1);
   }
   
   public final int getCenterY()
   {
      return this.offsetY + (this.viewHeight >> 1);
   }
    
   public final void reset()
   {
      this.offsetX = 0;
      this.offsetY = 0;
      this.residualX = 0;
      this.residualRight = (short)(this.bufferWidth - this.viewWidth);
      this.residualY = 0;
      this.residualBottom = (short)(this.bufferHeight - this.viewHeight);
      this.srcX = 0;
      this.srcY = 0;
      this.shiftCols = 0;
      this.shiftRows = 0;
      this.colWrap = 0;
      this.rowWrap = 0;
      this.colTotal = 0;
      this.rowTotal = 0;
   }
   
   public final void scroll(int deltaX, int deltaY)
   {
      this.offsetX += deltaX;
      this.offsetY += deltaY;
      if (!this.buffered)
      {
         return;
      }
      // Moving right uses up right slack and adds left slack, hence the opposite signs.
      this.residualX += deltaX;
      this.residualRight -= deltaX;
      this.residualY += deltaY;
      this.residualBottom -= deltaY;
      this.shiftCols = 0;
      this.shiftRows = 0;
      this.srcX = (short)this.wrapBufferX(this.offsetX);
      this.srcY = (short)this.wrapBufferY(this.offsetY);
      // Example with 16 px tiles and 48 px of right slack: scrolling 50 px leaves residualRight at
      // -2, so 2 / 16 + 1 = 1 column is crossed, and residualX goes from 50 to 34 while
      // residualRight becomes 14.
      if (this.residualRight < 0)
      {
         this.wrappedRight = true;
         this.shiftCols = (short)(Math.abs(this.residualRight) / this.tileWidth + 1);
         this.colTotal += this.shiftCols;
         this.colWrap = (short)this.wrapX(this.colWrap + this.shiftCols);
         this.residualX -= this.tileWidth * this.shiftCols;
         this.residualRight += this.tileWidth * this.shiftCols;
      }
      // A move past the buffer's left side is handled the same way, mirrored.
      if (this.residualX < 0)
      {
         this.wrappedLeft = true;
         this.shiftCols = (short)(Math.abs(this.residualX) / this.tileWidth + 1);
         this.colTotal -= this.shiftCols;
         this.colWrap = (short)this.wrapX(this.colWrap - this.shiftCols);
         this.residualX += this.tileWidth * this.shiftCols;
         this.residualRight -= this.tileWidth * this.shiftCols;
      }
      // Rows follow the same rules, using tileHeight and the bottom and top slack.
      if (this.residualBottom < 0)
      {
         this.wrappedDown = true;
         this.shiftRows = (short)(Math.abs(this.residualBottom) / this.tileHeight + 1);
         this.rowTotal += this.shiftRows;
         this.rowWrap = (short)this.wrapY(this.rowWrap + this.shiftRows);
         this.residualY -= this.tileHeight * this.shiftRows;
         this.residualBottom += this.tileHeight * this.shiftRows;
      }
      if (this.residualY < 0)
      {
         this.wrappedUp = true;
         this.shiftRows = (short)(Math.abs(this.residualY) / this.tileHeight + 1);
         this.rowTotal -= this.shiftRows;
         this.rowWrap = (short)this.wrapY(this.rowWrap - this.shiftRows);
         this.residualY += this.tileHeight * this.shiftRows;
         this.residualBottom -= this.tileHeight * this.shiftRows;
      }
   }
   
   public final int wrapX(int x)
   {
      // Java's % keeps the dividend's sign, so negative input is raised by one period: -1 with 18
      // columns gives 17, and -18 gives 0.
      if (x >= 0)
      {
         return x % this.wrapWidth;
      }
      return (this.wrapWidth + x % this.wrapWidth) % this.wrapWidth;
   }
   
   public final int wrapY(int y)
   {
      if (y >= 0)
      {
         return y % this.wrapHeight;
      }
      return (this.wrapHeight + y % this.wrapHeight) % this.wrapHeight;
   }
   
   /**
    * Same wrapping as wrapX but in pixels over the whole buffer, giving a source coordinate inside
    * the image.
    */
   private int wrapBufferX(int x)
   {
      if (x >= 0)
      {
         return x % this.bufferWidth;
      }
      return (this.bufferWidth + x % this.bufferWidth) % this.bufferWidth;
   }
   
   private int wrapBufferY(int y)
   {
      if (y >= 0)
      {
         return y % this.bufferHeight;
      }
      return (this.bufferHeight + y % this.bufferHeight) % this.bufferHeight;
   }
   
   // draws the wrapped back buffer in up to four pieces
   public final void draw(Graphics graphics)
   {
      // The view first takes what fits before the buffer's right or bottom edge, and the rest
      // comes from the buffer's start. For example, bufferWidth 288, viewWidth 240 and srcX 100
      // give 188 px taken from x 100, then 52 px taken from x 0 and drawn at screenX + 188.
      int drawWidth = this.bufferWidth - this.srcX;
      int drawHeight = this.bufferHeight - this.srcY;
      if (drawWidth > this.viewWidth)
      {
         drawWidth = this.viewWidth;
      }
      if (drawHeight > this.viewHeight)
      {
         drawHeight = this.viewHeight;
      }
      int restWidth = this.viewWidth - drawWidth;
      int restHeight = this.viewHeight - drawHeight;
      if (drawWidth > 0 && drawHeight > 0)
      {
         AssetLoader.blit(graphics, this.backBuffer, this.srcX, this.srcY, drawWidth, drawHeight, this.screenX, this.screenY);
      }
      
      // Bottom-right piece: the buffer's top-left corner, needed only when the view wraps both
      // ways.
      if (restWidth > 0 && restHeight > 0)
      {
         AssetLoader.blit(graphics, this.backBuffer, 0, 0, restWidth, restHeight, this.screenX + drawWidth, this.screenY + drawHeight);
      }
      
      // Bottom-left piece: the buffer's top rows, placed below the first piece.
      if (drawWidth > 0 && restHeight > 0)
      {
         AssetLoader.blit(graphics, this.backBuffer, this.srcX, 0, drawWidth, restHeight, this.screenX, this.screenY + drawHeight);
      }
      
      // Top-right piece: the buffer's left columns, placed beside the first piece.
      if (restWidth > 0 && drawHeight > 0)
      {
         AssetLoader.blit(graphics, this.backBuffer, 0, this.srcY, restWidth, drawHeight, this.screenX + drawWidth, this.screenY);
      }
   }
}
