/*
 * Keeps a fixed number of rectangles within one image and draws them by index. The add methods
 * fill slots in order from regionIndex and report whether room is left; the draw methods copy a
 * slot's rectangle from the source image to a given point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
   public int regionCount;
   private int regionIndex;
   private Image sourceImage;
   /**
    * One row per slot as {x, y, width, height}; unfilled slots stay all zero.
    */
   private int[][] regions;

   public SpriteSheet(Image image, int regionCount) {
      this.regionCount = regionCount;
      this.regions = new int[regionCount][4];
      this.regionIndex = 0;
      this.sourceImage = image;
   }

   public final int getRegionWidth(int index) {
      // A zero stored width, as in an unfilled slot, falls back to the whole image width; the
      // height getter below does the same.
      return this.regions[index][2] == 0 ? this.sourceImage.getWidth() : this.regions[index][2];
   }

   public final int getRegionHeight(int index) {
      return this.regions[index][3] == 0 ? this.sourceImage.getHeight() : this.regions[index][3];
   }

   public final boolean addFullRegion() {
      if (this.regionIndex < this.regionCount) {
         // With no image a 1x1 image is made and the slot is left all zero, so the size getters
         // report 1 for it.
         if (this.sourceImage == null) {
            this.sourceImage = Image.createImage(1, 1);
         } else {
            this.regions[this.regionIndex][0] = 0;
            this.regions[this.regionIndex][1] = 0;
            this.regions[this.regionIndex][2] = this.sourceImage.getWidth();
            this.regions[this.regionIndex][3] = this.sourceImage.getHeight();
         }

         this.regionIndex++;
      }

      // True while slots remain after this one: with regionCount 2 the first call returns true and
      // the second false.
      return this.regionIndex < this.regionCount;
   }

   public final boolean addRegion(int x, int y, int width, int height) {
      if (this.regionIndex < this.regionCount) {
         // A non-positive width or height takes the whole image, as addFullRegion does.
         if (width <= 0 || height <= 0) {
            if (this.sourceImage == null) {
               this.sourceImage = Image.createImage(1, 1);
            } else {
               this.regions[this.regionIndex][0] = 0;
               this.regions[this.regionIndex][1] = 0;
               this.regions[this.regionIndex][2] = this.sourceImage.getWidth();
               this.regions[this.regionIndex][3] = this.sourceImage.getHeight();
            }
         } else {
            this.regions[this.regionIndex][0] = x;
            this.regions[this.regionIndex][1] = y;
            this.regions[this.regionIndex][2] = width;
            this.regions[this.regionIndex][3] = height;
         }

         this.regionIndex++;
      }

      return this.regionIndex < this.regionCount;
   }

   // Splits the area into cells row by row until the sheet is full.
   public final void addGrid(int startX, int startY, int width, int height, int cellWidth, int cellHeight) {
      if (this.regionIndex < this.regionCount) {
         // Cell counts use integer division, so a 50-pixel width with 16-pixel cells gives 3
         // columns and skips the 2 leftover pixels; a zero cell size throws ArithmeticException.
         for (int y = 0; y < height / cellHeight; y++) {
            for (int x = 0; x < width / cellWidth; x++) {
               // Stops as soon as addRegion reports that the last slot was filled.
               if (!this.addRegion(startX + cellWidth * x, startY + cellHeight * y, cellWidth, cellHeight)) {
                  return;
               }
            }
         }
      }
   }

   public final void drawRegion(Graphics g, int index, int x, int y) {
      // Passes the stored rectangle as is, without the zero fallback of the size getters.
      AssetLoader.blit(
         g,
         this.sourceImage,
         this.regions[index][0],
         this.regions[index][1],
         this.regions[index][2],
         this.regions[index][3],
         x,
         y
      );
   }

   public final void drawRegionAt(Graphics g, int index, int x, int y, int transform) {
      // Anchors the top-left corner of the transformed region at x, y.
      g.drawRegion(
         this.sourceImage,
         this.regions[index][0],
         this.regions[index][1],
         this.regions[index][2],
         this.regions[index][3],
         transform,
         x,
         y,
         Graphics.TOP | Graphics.LEFT
      );
   }
}
