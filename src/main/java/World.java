/*
 * Holds the tile map layers, sprites and scrolling views of a scene, and moves, scrolls and draws
 * them through a MIDP Graphics context. moveSprite tests a sprite against tiles with hitsTile and
 * against other sprites with overlapsSprite, combined in collides, and either keeps the full move
 * or creeps toward the obstacle. scrollView clamps a view's offset to the map's pixel size and
 * passes the move to the ScrollBuffer, then repaints into the buffer's back graphics the strips
 * its wrap flags report, clearing those flags. drawView shows either that buffer or tiles drawn
 * directly, and the three sprite methods set each sprite's onScreen flag and draw offset before
 * painting. tileMaps, sprites and views start null and must be assigned before any method but tick
 * runs; color serves as background fill and tile tint, while tintColor tints sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class World {

    /**
     * Tile map layers; mapIndex arguments index this array, and drawViewBackground draws every
     * layer while the buffered path paints just the one passed in.
     */
    public TileMap[] tileMaps;
    /**
     * Sprites addressed by index throughout; overlapsSprite scans the whole array against the
     * moving sprite.
     */
    public CellSprite[] sprites;

    public int tickCount;

    /**
     * Used as the background fill in drawViewBackground and as the tint passed to every tinted
     * tile draw.
     */
    public int color = 0xFFFF0000;
    /**
     * Passed to paintTinted for sprites only; tiles never use it.
     */
    public int tintColor = 0xFFFF0000;
    /**
     * When set, both tiles and sprites get a tinted draw.
     */
    public boolean tintEnabled;

    /**
     * Subtracted from the sprite position for each pre-move hit in moveSprite, so a positive stepY
     * moves the sprite toward smaller y.
     */
    public short stepX;
    public short stepY;

    /**
     * Hold the requested move only while moveSprite runs; no other method reads them.
     */
    private int moveX;
    private int moveY;

    private short primaryBox;
    private short primaryTile;
    private short secondaryBox;
    private short secondaryTile;

    /**
     * One ScrollBuffer per view; view arguments index this array. A buffered view keeps a back
     * image that scrollView patches and drawView shows.
     */
    public ScrollBuffer[] views;

    public World() {
        tintEnabled = false;
        stepX = 0;
        stepY = 1;

        // primaryBox and secondaryBox are passed as box indices and as mode, and primaryTile and
        // secondaryTile as tile collision ids. The secondary pair is checked only when tileLayerCollision
        // or spriteLayerCollision is set.
        primaryBox = 1;
        primaryTile = 1;
        secondaryBox = 2;
        secondaryTile = 2;
    }

    /**
     * Resets each view and refills its buffer from tileMaps[0], whatever map the view later
     * scrolls with; unbuffered views only get the reset.
     */
    public final void updateViews() {
        for (int i = 0; i < this.views.length; i++) {
            this.views[i].reset();
            drawViewTiles(i, 0);
        }
    }

    /**
     * Paints a wrapWidth by wrapHeight block of map tiles, starting at map cell (colTotal,
     * rowTotal), into the back buffer starting at buffer cell (colWrap, rowWrap), passing each
     * buffer position through wrapX and wrapY.
     */
    private final void drawViewTiles(int view, int mapIndex) {
        // Unbuffered views are drawn straight from the maps by drawViewBackground, so there is
        // nothing to fill.
        if (!this.views[view].buffered) {
            return;
        }
        Graphics backGraphics = this.views[view].backGraphics;
        short firstCol = this.views[view].colTotal;
        short firstRow = this.views[view].rowTotal;
        short bufferCol = this.views[view].colWrap;
        short bufferRow = this.views[view].rowWrap;
        for (int col = 0; col < this.views[view].wrapWidth; col++) {
            for (int row = 0; row < this.views[view].wrapHeight; row++) {
                // On this path the tinted tile replaces the plain one, and the tint is color, not
                // tintColor.
                if (!this.tintEnabled) {
                    this.tileMaps[mapIndex].drawTileToBuffer(backGraphics, firstCol + col, firstRow + row,
                            this.views[view].wrapX(bufferCol + col), this.views[view].wrapY(bufferRow + row));
                } else {
                    this.tileMaps[mapIndex].drawTileToBufferTinted(backGraphics, firstCol + col, firstRow + row,
                            this.views[view].wrapX(bufferCol + col), this.views[view].wrapY(bufferRow + row),
                            this.color);
                }
            }
        }
    }

    /**
     * Returns true only when a step of the creeping loop hits something, with the sprite left
     * short of that hit. Returns false for an inactive sprite, a zero move, a full move that
     * clears its collision check (the move is kept), or a loop that finds no hit.
     */
    public final boolean moveSprite(int sprite, int mapIndex, int dx, int dy) {
        if (!this.sprites[sprite].active) {
            return false;
        }
        // A sprite that already collides before moving is pushed back by (stepX, stepY), one pixel
        // up with the defaults. It is pushed again by the same amount if the secondary tile check also
        // hits.
        if (collides(sprite, this.primaryBox, this.primaryBox, this.primaryBox, mapIndex, this.primaryTile)) {
            this.sprites[sprite].moveBy(-this.stepX, -this.stepY);
        }
        if ((this.tileMaps[mapIndex].tileLayerCollision)
                && (hitsTile(sprite, this.secondaryBox, mapIndex, this.secondaryTile))) {
            this.sprites[sprite].moveBy(-this.stepX, -this.stepY);
        }
        this.moveX = dx;
        this.moveY = dy;
        // A zero move returns false only after the push-back above has run, so a call with (0, 0)
        // still nudges a sprite that starts inside an obstacle.
        if ((this.moveX == 0) && (this.moveY == 0)) {
            return false;
        }
        this.sprites[sprite].moveBy(this.moveX, this.moveY);
        // The full move is kept unless collides reports a hit with mode -1 and tileType -1, which
        // selects CellSprite.overlaps for sprites and matches any tile whose collision id is
        // positive.
        if (!collides(sprite, this.primaryBox, this.primaryBox, -1, mapIndex, -1)) {
            return false;
        }
        // Blocked: undo the move and advance step by step until the first collision
        this.sprites[sprite].moveBy(-this.moveX, -this.moveY);
        int absX = Math.abs(this.moveX);
        int absY = Math.abs(this.moveY);
        // The longer axis sets the step count, and integer division truncating toward zero sets
        // the per-step delta: dx 5, dy 2 gives steps 5, stepDx 1, stepDy 0, so the loop moves only
        // along x; dx -3, dy 3 gives steps 3, stepDx -1, stepDy 1. steps is at least 1 because a
        // zero move returned above, so the division never divides by zero.
        int steps = absX > absY ? absX : absY;
        int stepDx = this.moveX / steps;
        int stepDy = this.moveY / steps;
        // The loop tests a different set than the full-move check: primaryBox against tiles of id
        // primaryTile and against intersecting sprites, plus the secondary checks when enabled. If no
        // step hits, the method returns false with the sprite moved by steps times the step size,
        // which can fall short of the requested move.
        for (int step = 0; step < steps; step++) {
            this.sprites[sprite].moveBy(stepDx, stepDy);
            if (hitsTile(sprite, this.primaryBox, mapIndex, this.primaryTile)
                    || overlapsSprite(sprite, this.primaryBox, this.primaryBox, this.primaryBox)
                    || (this.tileMaps[mapIndex].tileLayerCollision
                            && hitsTile(sprite, this.secondaryBox, mapIndex, this.secondaryTile))
                    || (this.sprites[sprite].spriteLayerCollision
                            && overlapsSprite(sprite, this.secondaryBox, this.secondaryBox, this.secondaryBox))) {
                // Undoing only the last step leaves the sprite at the last position that passed
                // the loop's checks, or at its start if the first step hits.
                this.sprites[sprite].moveBy(-stepDx, -stepDy);
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolls the view one pixel per scrollView call, all Y steps first and then all X steps, so
     * each call carries a one-pixel move on one axis. Direction is the sign of target minus
     * current offset and distance its absolute value; both are fixed before the loops, so steps
     * that scrollView clamps at a map edge are still spent.
     */
    private void walkTo(int view, int mapIndex, int targetX, int targetY) {
        int dirX = 0;
        int dirY = 0;
        int currentX = this.views[view].offsetX;
        int currentY = this.views[view].offsetY;
        if (targetX > currentX) {
            dirX = 1;
        }
        if (targetX < currentX) {
            dirX = -1;
        }
        if (targetY > currentY) {
            dirY = 1;
        }
        if (targetY < currentY) {
            dirY = -1;
        }
        int distX = Math.abs(targetX - currentX);
        int distY = Math.abs(targetY - currentY);
        for (int step = 0; step < distY; step++) {
            scrollView(view, mapIndex, 0, dirY);
        }
        for (int step = 0; step < distX; step++) {
            scrollView(view, mapIndex, dirX, 0);
        }
    }

    /**
     * Scrolls the view so its offset becomes (targetX, targetY), subject to scrollView's clamping.
     * A delta larger than the view's width or height goes through walkTo pixel by pixel: a view
     * 176 wide at offset 0 with target 200 gives dx 200 > 176 and 200 one-pixel calls. The test
     * compares signed deltas, so a large move toward smaller offsets takes the single scrollView
     * call.
     */
    public final void moveTo(int view, int mapIndex, int targetX, int targetY) {
        int dx = targetX - this.views[view].offsetX;
        int dy = targetY - this.views[view].offsetY;
        if ((dx > this.views[view].viewWidth) || (dy > this.views[view].viewHeight)) {
            walkTo(view, mapIndex, targetX, targetY);
        } else {
            scrollView(view, mapIndex, dx, dy);
        }
    }

    /**
     * Moves a view by (dx, dy) pixels, clamped so the view stays within tileMaps[mapIndex]'s pixel
     * size, and for buffered views repaints the tiles that scrolled in. A zero request returns
     * before any view state changes.
     */
    public final void scrollView(int view, int mapIndex, int dx, int dy) {
        if ((dx == 0) && (dy == 0)) {
            return;
        }
        int clampedDx;
        int clampedDy;
        int newX = this.views[view].offsetX + dx;
        int newY = this.views[view].offsetY + dy;
        // Keep the view inside the map bounds
        if (newX < 0) {
            clampedDx = 0 - this.views[view].offsetX;
        } else if (newX + this.views[view].viewWidth > this.tileMaps[mapIndex].getPixelWidth()) {
            clampedDx = this.tileMaps[mapIndex].getPixelWidth() - this.views[view].viewWidth;
            clampedDx -= this.views[view].offsetX;
        } else {
            clampedDx = dx;
        }
        if (newY < 0) {
            clampedDy = 0 - this.views[view].offsetY;
        } else if (newY + this.views[view].viewHeight > this.tileMaps[mapIndex].getPixelHeight()) {
            clampedDy = this.tileMaps[mapIndex].getPixelHeight() - this.views[view].viewHeight;
            clampedDy -= this.views[view].offsetY;
        } else {
            clampedDy = dy;
        }
        // The buffer receives the clamped delta, not the requested one.
        this.views[view].scroll(clampedDx, clampedDy);
        // For unbuffered views only the offset matters, since drawViewBackground reads it on every
        // draw.
        if (!this.views[view].buffered) {
            return;
        }
        // Redraw the tile strips that scrolled into the wrapped back buffer
        Graphics backGraphics = this.views[view].backGraphics;
        int count;
        int span;
        int shiftedStart;
        int fixedStart;
        int shiftedBuffer;
        // Right: the last shiftCols map columns of the area, starting at colTotal + wrapWidth -
        // shiftCols, are drawn into the buffer columns just before colWrap, each over wrapHeight
        // rows. Example: colTotal 20, wrapWidth 12, shiftCols 1 draws map column 31 at buffer
        // column wrapX(colWrap - 1).
        if (this.views[view].wrappedRight) {
            count = this.views[view].shiftCols;
            span = this.views[view].wrapHeight;
            shiftedStart = this.views[view].colTotal + this.views[view].wrapWidth
                    - this.views[view].shiftCols;
            fixedStart = this.views[view].rowTotal;
            shiftedBuffer = this.views[view].colWrap - this.views[view].shiftCols;
            int fixedBuffer = this.views[view].rowWrap;
            for (int shifted = 0; shifted < count; shifted++) {
                for (int fixed = 0; fixed < span; fixed++) {
                    if (!this.tintEnabled) {
                        this.tileMaps[mapIndex].drawTileToBuffer(
                                backGraphics,
                                shiftedStart + shifted,
                                fixedStart + fixed,
                                this.views[view].wrapX(shiftedBuffer + shifted),
                                this.views[view].wrapY(fixedBuffer + fixed));
                    } else {
                        this.tileMaps[mapIndex].drawTileToBufferTinted(
                                backGraphics,
                                shiftedStart + shifted,
                                fixedStart + fixed,
                                this.views[view].wrapX(shiftedBuffer + shifted),
                                this.views[view].wrapY(fixedBuffer + fixed), this.color);
                    }
                }
            }
            // Clearing the flag keeps the next scroll from repainting the same strip. The four
            // cases run independently, so a diagonal scroll repaints a column strip and a row
            // strip, drawing their shared corner tiles twice.
            this.views[view].wrappedRight = false;
        }
        // Left: the first shiftCols map columns from colTotal go to buffer columns starting at
        // colWrap + extraCols + 1.
        if (this.views[view].wrappedLeft) {
            count = this.views[view].shiftCols;
            span = this.views[view].wrapHeight;
            shiftedStart = this.views[view].colTotal;
            fixedStart = this.views[view].rowTotal;
            shiftedBuffer = this.views[view].colWrap + this.views[view].extraCols + 1;
            int fixedBuffer = this.views[view].rowWrap;
            for (int shifted = 0; shifted < count; shifted++) {
                for (int fixed = 0; fixed < span; fixed++) {
                    if (!this.tintEnabled) {
                        this.tileMaps[mapIndex].drawTileToBuffer(
                                backGraphics,
                                shiftedStart + shifted,
                                fixedStart + fixed,
                                this.views[view].wrapX(shiftedBuffer + shifted),
                                this.views[view].wrapY(fixedBuffer + fixed));
                    } else {
                        this.tileMaps[mapIndex].drawTileToBufferTinted(
                                backGraphics,
                                shiftedStart + shifted,
                                fixedStart + fixed,
                                this.views[view].wrapX(shiftedBuffer + shifted),
                                this.views[view].wrapY(fixedBuffer + fixed), this.color);
                    }
                }
            }
            this.views[view].wrappedLeft = false;
        }
        // Down mirrors the right case on rows: map rows from rowTotal + wrapHeight - shiftRows go
        // into buffer rows from rowWrap - shiftRows, across wrapWidth columns. Here the loops run
        // column-outer, and the column is still passed as the first tile coordinate.
        if (this.views[view].wrappedDown) {
            count = this.views[view].shiftRows;
            span = this.views[view].wrapWidth;
            shiftedStart = this.views[view].rowTotal + this.views[view].wrapHeight
                    - this.views[view].shiftRows;
            fixedStart = this.views[view].colTotal;
            shiftedBuffer = this.views[view].rowWrap - this.views[view].shiftRows;
            int fixedBuffer = this.views[view].colWrap;
            for (int fixed = 0; fixed < span; fixed++) {
                for (int shifted = 0; shifted < count; shifted++) {
                    if (!this.tintEnabled) {
                        this.tileMaps[mapIndex].drawTileToBuffer(
                                backGraphics,
                                fixedStart + fixed,
                                shiftedStart + shifted,
                                this.views[view].wrapX(fixedBuffer + fixed),
                                this.views[view].wrapY(shiftedBuffer + shifted));
                    } else {
                        this.tileMaps[mapIndex].drawTileToBufferTinted(
                                backGraphics,
                                fixedStart + fixed,
                                shiftedStart + shifted,
                                this.views[view].wrapX(fixedBuffer + fixed),
                                this.views[view].wrapY(shiftedBuffer + shifted), this.color);
                    }
                }
            }
            this.views[view].wrappedDown = false;
        }
        // Up mirrors the left case: map rows from rowTotal go into buffer rows from rowWrap +
        // extraRows + 1.
        if (this.views[view].wrappedUp) {
            count = this.views[view].shiftRows;
            span = this.views[view].wrapWidth;
            shiftedStart = this.views[view].rowTotal;
            fixedStart = this.views[view].colTotal;
            shiftedBuffer = this.views[view].rowWrap + this.views[view].extraRows + 1;
            int fixedBuffer = this.views[view].colWrap;
            for (int fixed = 0; fixed < span; fixed++) {
                for (int shifted = 0; shifted < count; shifted++) {
                    if (!this.tintEnabled) {
                        this.tileMaps[mapIndex].drawTileToBuffer(
                                backGraphics,
                                fixedStart + fixed,
                                shiftedStart + shifted,
                                this.views[view].wrapX(fixedBuffer + fixed),
                                this.views[view].wrapY(shiftedBuffer + shifted));
                    } else {
                        this.tileMaps[mapIndex].drawTileToBufferTinted(
                                backGraphics,
                                fixedStart + fixed,
                                shiftedStart + shifted,
                                this.views[view].wrapX(fixedBuffer + fixed),
                                this.views[view].wrapY(shiftedBuffer + shifted), this.color);
                    }
                }
            }
            this.views[view].wrappedUp = false;
        }
    }

    /**
     * True when the sprite's box hits a matching tile of map mapIndex or meets another sprite. The
     * tile test runs first and, on a hit, skips the sprite scan; the signs of mode and tileType
     * choose the tests as in overlapsSprite and hitsTile.
     */
    public final boolean collides(int sprite, int box, int otherBox, int mode, int mapIndex,
            int tileType) {
        if ((hitsTile(sprite, box, mapIndex, tileType))
                || (overlapsSprite(sprite, box, otherBox, mode))) {
            return true;
        }
        return false;
    }

    /**
     * Tests one given pair of sprites rather than scanning the list. Unlike overlapsSprite it
     * checks neither active, nor whether other equals sprite, nor the box's collision mask, only
     * that both are collidable. A mode of 0 or more uses CellSprite.intersects, a negative mode
     * CellSprite.overlaps.
     */
    public final boolean touches(int sprite, int box, int other, int otherBox, int mode) {
        if ((this.sprites[sprite].collidable) && (this.sprites[other].collidable)) {
            if ((mode >= 0) && (CellSprite.intersects(this.sprites[sprite], box, this.sprites[other], otherBox))) {
                return true;
            }
            if ((mode < 0)
                    && (CellSprite.overlaps(this.sprites[sprite], box, this.sprites[other], otherBox))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns on the first active, collidable sprite other than this one whose otherBox meets this
     * sprite's box, using intersects for mode >= 0 and overlaps for a negative mode. A zero
     * collision mask on box turns the test off, but the mask is never compared with the other
     * sprite's.
     */
    private boolean overlapsSprite(int sprite, int box, int otherBox, int mode) {
        if ((!this.sprites[sprite].collidable) || (this.sprites[sprite].collisionMasks[box] == 0)) {
            return false;
        }
        // The scan runs from the highest index down, so the result depends on whether any sprite
        // hits, not on which one.
        for (int other = this.sprites.length - 1; other >= 0; other--) {
            if (sprite != other) {
                if ((this.sprites[other].active) && (this.sprites[other].collidable)) {
                    if ((mode >= 0)
                            && (CellSprite
                                    .intersects(this.sprites[sprite], box, this.sprites[other],
                                            otherBox))) {
                        return true;
                    }
                    if ((mode < 0)
                            && (CellSprite
                                    .overlaps(this.sprites[sprite], box, this.sprites[other],
                                            otherBox))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // A positive tileType matches only that collision id, a negative one matches any solid tile
    public final boolean hitsTile(int sprite, int box, int mapIndex, int tileType) {
        // A sprite without tileCollidable, or with a zero mask on this box, never hits tiles;
        // active is not checked here. A tileType of 0 matches no tile, since only the > 0 and < 0
        // cases are tested.
        if ((!this.sprites[sprite].tileCollidable) || (this.sprites[sprite].collisionMasks[box] == 0))
            return false;
        // The box's map position divided by tile size gives the first cell; Java division
        // truncates toward zero, so a box edge at x -5 with 16-pixel tiles gives column 0.
        int startCol = (this.sprites[sprite].posX + this.sprites[sprite].boxX[box])
                / this.tileMaps[mapIndex].tileWidth;
        int startRow = (this.sprites[sprite].posY + this.sprites[sprite].boxY[box])
                / this.tileMaps[mapIndex].tileHeight;
        // The +2 covers a box that straddles tile borders: a 16-wide box with 16-pixel tiles gives
        // 15 / 16 + 2 = 2 columns, enough for a box at x 8 spanning columns 0 and 1. Extra cells
        // beyond the box still have to pass overlapsRect.
        int cols = (this.sprites[sprite].boxWidth[box] - 1)
                / this.tileMaps[mapIndex].tileWidth + 2;
        int rows = (this.sprites[sprite].boxHeight[box] - 1)
                / this.tileMaps[mapIndex].tileHeight + 2;
        for (int row = startRow; row < startRow + rows; row++) {
            for (int col = startCol; col < startCol + cols; col++) {
                // The checks short-circuit in order. Bounds come first, so tiles and collisionIds
                // are indexed only inside the grid of tiles[0].length columns by tiles.length
                // rows. Next is the id test, which also keeps the id used to index collisionMasks
                // and the box arrays positive. Then come the mask test and the rectangle test
                // against the tile's own collision box, offset within its cell.
                if ((col >= 0)
                        && (col <= this.tileMaps[mapIndex].tiles[0].length - 1)
                        && (row >= 0)
                        && (row <= this.tileMaps[mapIndex].tiles.length - 1)
                        && (((tileType > 0) && (this.tileMaps[mapIndex].collisionIds[row][col] == tileType)) || ((tileType < 0) && (this.tileMaps[mapIndex].collisionIds[row][col] > 0)))
                        && ((this.sprites[sprite].collisionMasks[box] & this.tileMaps[mapIndex].collisionMasks[this.tileMaps[mapIndex].collisionIds[row][col]]) != 0)
                        && (CellSprite
                                .overlapsRect(
                                        this.sprites[sprite],
                                        box,
                                        col
                                                * this.tileMaps[mapIndex].tileWidth
                                                + this.tileMaps[mapIndex].boxX[this.tileMaps[mapIndex].collisionIds[row][col]],
                                        row
                                                * this.tileMaps[mapIndex].tileHeight
                                                + this.tileMaps[mapIndex].boxY[this.tileMaps[mapIndex].collisionIds[row][col]],
                                        this.tileMaps[mapIndex].boxWidth[this.tileMaps[mapIndex].collisionIds[row][col]],
                                        this.tileMaps[mapIndex].boxHeight[this.tileMaps[mapIndex].collisionIds[row][col]]))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws a view without a back buffer: fills the view rectangle with color, then for each layer
     * draws the tiles covering the view at the tile's origin minus the view offset plus the view's
     * screen origin.
     */
    private final void drawViewBackground(Graphics graphics, int view) {
        graphics.setColor(this.color);
        graphics.fillRect(
                this.views[view].screenX,
                this.views[view].screenY,
                this.views[view].viewWidth,
                this.views[view].viewHeight);
        // Layers are drawn from the last index down, so tileMaps[0] ends up on top.
        for (int layer = this.tileMaps.length - 1; layer >= 0; layer--) {
            int startCol = this.views[view].offsetX / this.tileMaps[layer].tileWidth;
            int startRow = this.views[view].offsetY / this.tileMaps[layer].tileHeight;
            // A 176-wide view over 16-pixel tiles gives 175 / 16 + 2 = 12 columns, covering a
            // partly shown column at each edge when offsetX is not a multiple of 16.
            int cols = (this.views[view].viewWidth - 1)
                    / this.tileMaps[layer].tileWidth + 2;
            int rows = (this.views[view].viewHeight - 1)
                    / this.tileMaps[layer].tileHeight + 2;
            for (int row = startRow; row < startRow + rows; row++) {
                for (int col = startCol; col < startCol + cols; col++) {
                    this.tileMaps[layer]
                            .drawTileAt(
                                    graphics,
                                    col,
                                    row,
                                    col
                                            * this.tileMaps[layer].tileWidth
                                            - this.views[view].offsetX
                                            + this.views[view].screenX,
                                    row
                                            * this.tileMaps[layer].tileHeight
                                            - this.views[view].offsetY
                                            + this.views[view].screenY);
                    // Here the tinted tile is drawn over the plain one rather than in place of it,
                    // unlike the buffered path.
                    if (this.tintEnabled) {
                        this.tileMaps[layer]
                                .drawTileAtTinted(
                                        graphics,
                                        col,
                                        row,
                                        col
                                                * this.tileMaps[layer].tileWidth
                                                - this.views[view].offsetX
                                                + this.views[view].screenX,
                                        row
                                                * this.tileMaps[layer].tileHeight
                                                - this.views[view].offsetY
                                                + this.views[view].screenY,
                                        this.color);
                    }
                }
            }
        }
    }

    /**
     * Draws one view confined to its screen rectangle, from the back buffer when buffered and from
     * the tile maps otherwise, then puts back the caller's clip. setClip replaces the clip, so
     * while drawing, the view rectangle is not intersected with the caller's clip.
     */
    public final void drawView(Graphics graphics, int view) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.views[view].screenX,
                this.views[view].screenY,
                this.views[view].viewWidth,
                this.views[view].viewHeight);
        if (this.views[view].buffered) {
            this.views[view].draw(graphics);
        } else {
            drawViewBackground(graphics, view);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Draws every visible sprite except the first one, which drawLeadSprite handles
    public final void drawSprites(Graphics graphics, int view, CellSprite[] spriteList) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.views[view].screenX,
                this.views[view].screenY,
                this.views[view].viewWidth,
                this.views[view].viewHeight);
        // Walking from the last index down paints lower indices later, so they appear on top. Each
        // sprite in the list gets its onScreen flag updated, index 0 included.
        for (int index = spriteList.length - 1; index >= 0; index--) {
            // The visibility test uses strict bounds: with offsetX 100 and width 16, a sprite is
            // shown for posX 85 up to 100 + viewWidth - 1; at posX 84 its right edge only touches
            // the view and it is skipped.
            if ((spriteList[index].visible)
                    && (spriteList[index].posX < this.views[view].offsetX
                            + this.views[view].viewWidth)
                    && (spriteList[index].posX > this.views[view].offsetX
                            - spriteList[index].width)
                    && (spriteList[index].posY < this.views[view].offsetY
                            + this.views[view].viewHeight)
                    && (spriteList[index].posY > this.views[view].offsetY
                            - spriteList[index].height)) {
                spriteList[index].onScreen = true;
                // The draw offset is the same world-to-screen shift drawViewBackground applies to
                // tiles: offset 100 and screenX 8 give -92, so world x 130 lands at screen x 38.
                spriteList[index].drawOffsetX = (-this.views[view].offsetX + this.views[view].screenX);
                spriteList[index].drawOffsetY = (-this.views[view].offsetY + this.views[view].screenY);
                // Index 0 is tested and flagged here, but its painting is left to drawLeadSprite
                // or drawAllSprites.
                if (index != 0) {
                    spriteList[index].paint(graphics);
                    if (this.tintEnabled) {
                        spriteList[index].paintTinted(graphics, this.tintColor);
                    }
                }
            } else {
                spriteList[index].onScreen = false;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Applies drawSprites' visibility test to spriteList[0] alone and paints it, so the lead
     * sprite can be drawn in a separate pass from the rest, inside the same clip save and restore.
     */
    public final void drawLeadSprite(Graphics graphics, int view, CellSprite[] spriteList) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.views[view].screenX,
                this.views[view].screenY,
                this.views[view].viewWidth,
                this.views[view].viewHeight);
        if ((spriteList[0].visible)
                && (spriteList[0].posX < this.views[view].offsetX
                        + this.views[view].viewWidth)
                && (spriteList[0].posX > this.views[view].offsetX
                        - spriteList[0].width)
                && (spriteList[0].posY < this.views[view].offsetY
                        + this.views[view].viewHeight)
                && (spriteList[0].posY > this.views[view].offsetY
                        - spriteList[0].height)) {
            spriteList[0].onScreen = true;
            spriteList[0].drawOffsetX = (-this.views[view].offsetX + this.views[view].screenX);
            spriteList[0].drawOffsetY = (-this.views[view].offsetY + this.views[view].screenY);
            spriteList[0].paint(graphics);
            if (this.tintEnabled)
                spriteList[0].paintTinted(graphics, this.tintColor);
        } else {
            spriteList[0].onScreen = false;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Like drawSprites, but index 0 is painted too, in the same back-to-front order.
     */
    public final void drawAllSprites(Graphics graphics, int view, CellSprite[] spriteList) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(this.views[view].screenX,
                this.views[view].screenY,
                this.views[view].viewWidth,
                this.views[view].viewHeight);
        for (int index = spriteList.length - 1; index >= 0; index--) {
            if ((spriteList[index].visible)
                    && (spriteList[index].posX < this.views[view].offsetX
                            + this.views[view].viewWidth)
                    && (spriteList[index].posX > this.views[view].offsetX
                            - spriteList[index].width)
                    && (spriteList[index].posY < this.views[view].offsetY
                            + this.views[view].viewHeight)
                    && (spriteList[index].posY > this.views[view].offsetY
                            - spriteList[index].height)) {
                spriteList[index].onScreen = true;
                spriteList[index].drawOffsetX = (-this.views[view].offsetX + this.views[view].screenX);
                spriteList[index].drawOffsetY = (-this.views[view].offsetY + this.views[view].screenY);
                spriteList[index].paint(graphics);
                // Sprites tint with tintColor, while tiles tint with color.
                if (this.tintEnabled) {
                    spriteList[index].paintTinted(graphics, this.tintColor);
                }
            } else {
                spriteList[index].onScreen = false;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Advances tickCount by one per call; no other method in this class changes it.
     */
    public final void tick() {
        this.tickCount += 1;
    }
}
