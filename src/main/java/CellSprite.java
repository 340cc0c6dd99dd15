import javax.microedition.lcdui.Graphics;

/**
 * A sprite cut from a SpriteSheet. Cells place sheet regions at offsets from the position, frames
 * are one cell or a row of cells, and sequence n (the frames of state n) lists frame numbers.
 * Boxes are rectangles relative to the position, used for tile and sprite collision.
 */
public final class CellSprite extends Sprite {
    private SpriteSheet sheet;

    private int cellCount;
    private int[] cellX;
    private int[] cellY;
    private int[] cellRegion;
    private int[] cellFlags;
    // frames[k] lists the cells of frame k; a frame without a row is cell k alone.
    private short[][] frames = new short[0][];
    // Sequence 0 is frame 0 until setSequence replaces it.
    private short[][] sequences = new short[][]{{0}};
    private int sequence;
    private boolean finished;

    private int boxCount;
    public int[] collisionMasks;
    public int[] boxX;
    public int[] boxY;
    public int[] boxWidth;
    public int[] boxHeight;

    public int animFrame;
    public boolean looping;
    // Set by StageFactory; nothing reads it (draw steps every sprite, StoryScene's effect too).
    public boolean animated = true;
    // 0 faces +x, 2 faces -x (2 is also the lcdui mirror transform).
    public byte direction;
    // Whether the sprite is drawn flipped while facing -x. Boxes flip whatever this says.
    public boolean mirrored = true;

    public int[] attrs = new int[3];
    public int[] timers = new int[2];
    public int vertSpeed;

    public boolean active = true;
    public boolean visible = true;
    public boolean collidable = true;
    public boolean tileCollidable = true;
    public boolean enabled = true;
    public boolean solid = true;
    public boolean spriteLayerCollision;

    // The size of the sheet's region 0, or what setFrameRect gives.
    public int width;
    public int height;

    public boolean onScreen;
    // Added to the position when drawing: World sets the world-to-screen shift here.
    public int drawOffsetX;
    public int drawOffsetY;

    public int index;
    public int stepCounter;
    public int[] slots;
    public int[] slotIndex;
    public int[] slotFlags;

    /**
     * cells is only the first capacity: addCell grows it. The second value is not used.
     */
    public CellSprite(SpriteSheet sheet, int kind, int cells, int boxes) {
        super(0, 0);
        this.sheet = sheet;
        cellX = new int[cells];
        cellY = new int[cells];
        cellRegion = new int[cells];
        cellFlags = new int[cells];
        collisionMasks = new int[boxes];
        boxX = new int[boxes];
        boxY = new int[boxes];
        boxWidth = new int[boxes];
        boxHeight = new int[boxes];
        width = sheet.getRegionWidth(0);
        height = sheet.getRegionHeight(0);
    }

    // flags 2 draws the cell mirrored.
    public void addCell(int x, int y, int region, int flags) {
        if (cellCount == cellX.length) {
            cellX = grow(cellX);
            cellY = grow(cellY);
            cellRegion = grow(cellRegion);
            cellFlags = grow(cellFlags);
        }
        cellX[cellCount] = x;
        cellY[cellCount] = y;
        cellRegion[cellCount] = region;
        cellFlags[cellCount] = flags;
        cellCount++;
    }

    private static int[] grow(int[] a) {
        int[] b = new int[a.length * 2 + 1];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    public void setFrameCells(int frame, short[] cells) {
        if (frame >= frames.length) {
            short[][] f = new short[frame + 1][];
            System.arraycopy(frames, 0, f, 0, frames.length);
            frames = f;
        }
        frames[frame] = cells;
    }

    public void setSequence(int seq, short[] frameList) {
        sequences[seq] = frameList;
    }

    // Appends the next sequence.
    public void addSequence(short[] frameList) {
        short[][] s = new short[sequences.length + 1][];
        System.arraycopy(sequences, 0, s, 0, sequences.length);
        s[sequences.length] = frameList;
        sequences = s;
    }

    /**
     * Offsets are given for facing +x; a sprite facing -x stores them mirrored, as setDirection
     * does.
     */
    public void setHitbox(int box, int mask, int x, int y, int w, int h) {
        collisionMasks[box] = mask;
        boxX[box] = direction == 0 ? x : width - x - w;
        boxY[box] = y;
        boxWidth[box] = w;
        boxHeight[box] = h;
        if (box >= boxCount) {
            boxCount = box + 1;
        }
    }

    // Sets the box after the last one set.
    public void addHitbox(int mask, int x, int y, int w, int h) {
        setHitbox(boxCount, mask, x, y, w, h);
    }

    /**
     * Makes the sprite one cell showing region 0 at (x, y); w and h set the size, 0 keeping the
     * region's own.
     */
    public void setFrameRect(int x, int y, int w, int h) {
        addCell(x, y, 0, 0);
        width = w > 0 ? w : sheet.getRegionWidth(0);
        height = h > 0 ? h : sheet.getRegionHeight(0);
    }

    public void setAnim(int seq, int frame) {
        sequence = seq;
        animFrame = frame;
        finished = false;
    }

    /**
     * Steps one frame. Stepping on the last frame completes the sequence and returns true: a
     * looping sprite goes back to frame 0, another stays on the last frame (so every later call
     * returns true again).
     */
    public boolean advance() {
        if (animFrame < sequences[sequence].length - 1) {
            animFrame++;
            return false;
        }
        finished = true;
        if (looping) {
            animFrame = 0;
        }
        return true;
    }

    // True once the sequence has completed, until the next setAnim.
    public boolean isFinished() {
        return finished;
    }

    /**
     * t = 2 turns round. Box x offsets flip about the width, so boxX always holds the facing side
     * (World reads it as it is).
     */
    public void setDirection(byte t) {
        direction = (byte) (direction ^ t);
        for (int i = 0; i < boxX.length; i++) {
            boxX[i] = width - boxX[i] - boxWidth[i];
        }
    }

    public void moveBy(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void clearMotion() {
        vertSpeed = 0;
    }

    public int centerX() {
        return posX + (width >> 1);
    }

    public int centerY() {
        return posY + (height >> 1);
    }

    // Draws the current frame without stepping it. Inactive sprites are not drawn.
    public void paint(Graphics g) {
        paintFrame(g, false, 0);
    }

    // Draws the current frame's cells as rectangles filled with color.
    public void paintTinted(Graphics g, int color) {
        paintFrame(g, true, color);
    }

    // Draws and then steps the animation, for scenes that never call advance.
    public void draw(Graphics g) {
        paint(g);
        advance();
    }

    private void paintFrame(Graphics g, boolean tinted, int color) {
        if (!active) {
            return;
        }
        int frame = sequences[sequence][animFrame];
        if (frame < frames.length && frames[frame] != null) {
            for (int i = 0; i < frames[frame].length; i++) {
                paintCell(g, frames[frame][i], tinted, color);
            }
        } else {
            paintCell(g, frame, tinted, color);
        }
    }

    private void paintCell(Graphics g, int cell, boolean tinted, int color) {
        int region = cellRegion[cell];
        int w = sheet.getRegionWidth(region);
        int x = cellX[cell];
        int transform = cellFlags[cell];
        // Flipped: the cell moves to the other side of the width and its mirror flag toggles.
        if (mirrored && direction == 2) {
            x = width - x - w;
            transform ^= 2;
        }
        x += posX + drawOffsetX;
        int y = posY + drawOffsetY + cellY[cell];
        if (tinted) {
            g.setColor(color);
            g.fillRect(x, y, w, sheet.getRegionHeight(region));
        } else {
            sheet.drawRegionAt(g, region, x, y, transform);
        }
    }

    // The doors: a new sprite with the same cells, frames, sequences, boxes and flags.
    public CellSprite copy() {
        CellSprite s = new CellSprite(sheet, 0, cellCount, boxX.length);
        for (int i = 0; i < cellCount; i++) {
            s.addCell(cellX[i], cellY[i], cellRegion[i], cellFlags[i]);
        }
        s.direction = direction;
        for (int i = 0; i < boxX.length; i++) {
            s.collisionMasks[i] = collisionMasks[i];
            s.boxX[i] = boxX[i];
            s.boxY[i] = boxY[i];
            s.boxWidth[i] = boxWidth[i];
            s.boxHeight[i] = boxHeight[i];
        }
        s.boxCount = boxCount;
        s.frames = frames;
        s.sequences = sequences;
        s.setPosition(posX, posY);
        s.width = width;
        s.height = height;
        s.looping = looping;
        s.animated = animated;
        s.mirrored = mirrored;
        s.active = active;
        s.visible = visible;
        s.collidable = collidable;
        s.tileCollidable = tileCollidable;
        s.enabled = enabled;
        s.solid = solid;
        s.spriteLayerCollision = spriteLayerCollision;
        return s;
    }

    /**
     * Touching edges count. A zero-size box never overlaps.
     */
    public static boolean overlaps(CellSprite a, int boxA, CellSprite b, int boxB) {
        int ax = a.posX + a.boxX[boxA];
        int ay = a.posY + a.boxY[boxA];
        int bx = b.posX + b.boxX[boxB];
        int by = b.posY + b.boxY[boxB];
        return a.boxWidth[boxA] > 0 && a.boxHeight[boxA] > 0 && b.boxWidth[boxB] > 0 && b.boxHeight[boxB] > 0
                && ax <= bx + b.boxWidth[boxB] && bx <= ax + a.boxWidth[boxA]
                && ay <= by + b.boxHeight[boxB] && by <= ay + a.boxHeight[boxA];
    }

    /**
     * The boxes must share inner area: boxes that only touch do not intersect. World's stepped
     * move stops on this, so sprites come to rest touching, which overlaps still sees.
     */
    public static boolean intersects(CellSprite a, int boxA, CellSprite b, int boxB) {
        return overlapsRect(a, boxA, b.posX + b.boxX[boxB], b.posY + b.boxY[boxB], b.boxWidth[boxB],
                b.boxHeight[boxB]);
    }

    // Shared inner area between a box and a world rectangle, as intersects.
    public static boolean overlapsRect(CellSprite s, int box, int x, int y, int w, int h) {
        return w > 0 && h > 0 && s.boxWidth[box] > 0 && s.boxHeight[box] > 0
                && AssetLoader.overlapsRect(s.posX + s.boxX[box], s.posY + s.boxY[box], s.boxWidth[box],
                        s.boxHeight[box], x, y, w, h);
    }
}
