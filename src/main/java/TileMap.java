import javax.microedition.lcdui.Graphics;

/**
 * One map layer: a grid of tile ids drawn from a SpriteSheet (-1 is empty), an item grid drawn
 * over it from the same sheet (-1 is none), and a grid of collision ids. Each collision id has a
 * mask and a box inside its cell; id 0 never collides.
 */
public final class TileMap {
    private SpriteSheet sheet;
    public byte[][] tiles;
    private byte[][] items;
    public byte[][] collisionIds;
    public int[] collisionMasks;
    public int[] boxX;
    public int[] boxY;
    public int[] boxWidth;
    public int[] boxHeight;
    public int tileWidth;
    public int tileHeight;
    public boolean tileLayerCollision;

    /**
     * layerCollision turns on World's second tile check. Ids 1 to solidCount - 1 of the idCount
     * ids get mask 1 and a boxSize square box inset by boxOffset; the rest keep mask 0 and never
     * collide. GameScreen passes (0, 14, 16, 4, 0): ids 1 to 3 fill their 16x16 cell.
     */
    public TileMap(SpriteSheet sheet, byte[][] tiles, byte[][] items, byte[][] collisionIds,
            int tileWidth, int tileHeight, int layerCollision, int idCount, int boxSize,
            int solidCount, int boxOffset) {
        this.sheet = sheet;
        this.tiles = tiles;
        this.items = items;
        this.collisionIds = collisionIds;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        tileLayerCollision = layerCollision != 0;
        collisionMasks = new int[idCount];
        boxX = new int[idCount];
        boxY = new int[idCount];
        boxWidth = new int[idCount];
        boxHeight = new int[idCount];
        for (int id = 1; id < solidCount; id++) {
            collisionMasks[id] = 1;
            boxX[id] = boxOffset;
            boxY[id] = boxOffset;
            boxWidth[id] = boxSize;
            boxHeight[id] = boxSize;
        }
    }

    public int getPixelWidth() {
        return tiles[0].length * tileWidth;
    }

    public int getPixelHeight() {
        return tiles.length * tileHeight;
    }

    private boolean inMap(int col, int row) {
        return col >= 0 && row >= 0 && row < tiles.length && col < tiles[0].length;
    }

    // Draws the tile, then its item, with the cell's top-left corner at (x, y).
    public void drawTileAt(Graphics g, int col, int row, int x, int y) {
        if (!inMap(col, row)) {
            return;
        }
        if (tiles[row][col] >= 0) {
            sheet.drawRegion(g, tiles[row][col], x, y);
        }
        if (items[row][col] >= 0) {
            sheet.drawRegion(g, items[row][col], x, y);
        }
    }

    // Tints by filling a non-empty cell with color.
    public void drawTileAtTinted(Graphics g, int col, int row, int x, int y, int color) {
        if (inMap(col, row) && (tiles[row][col] >= 0 || items[row][col] >= 0)) {
            g.setColor(color);
            g.fillRect(x, y, tileWidth, tileHeight);
        }
    }

    /**
     * Draws into a back buffer at buffer cell (bufferCol, bufferRow). The cell is cleared to black
     * first, since it may still hold a tile that scrolled out.
     */
    public void drawTileToBuffer(Graphics g, int col, int row, int bufferCol, int bufferRow) {
        if (!inMap(col, row)) {
            return;
        }
        g.setColor(0);
        g.fillRect(bufferCol * tileWidth, bufferRow * tileHeight, tileWidth, tileHeight);
        drawTileAt(g, col, row, bufferCol * tileWidth, bufferRow * tileHeight);
    }

    public void drawTileToBufferTinted(Graphics g, int col, int row, int bufferCol, int bufferRow,
            int color) {
        drawTileToBuffer(g, col, row, bufferCol, bufferRow);
        drawTileAtTinted(g, col, row, bufferCol * tileWidth, bufferRow * tileHeight, color);
    }
}
