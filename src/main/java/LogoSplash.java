/*
 * Plays a startup splash. The first image among the definition's "logo" entries is the cover, the
 * second is the reveal picture, and any .ani entry is loaded into a centred sprite. Each draw call
 * steps a state machine driven by phase and the revealing, hiding and pausing flags. The reveal
 * picture appears one 4x4 grid cell per call in shuffled order, then the cover replaces it cell by
 * cell over white, and after a two-second pause the sprite plays on black. isRunning turns false
 * at phase 99, and update then requests scene 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoSplash implements Scene {

    /**
     * Second image entry; drawn cell by cell during the reveal pass.
     */
    private Image revealImage;

    /**
     * First image entry; its size sets the grid, and it is painted cell by cell over white during
     * the hiding pass.
     */
    private Image coverImage;

    /**
     * Top-left corner of the cover image centred on screen; every cell clip is offset from it.
     */
    private short gridX;

    private short gridY;

    /**
     * Full cover size, filled white under a cell clip before that cell of the cover is drawn.
     */
    private short gridWidth;

    private short gridHeight;

    /**
     * Set while the reveal pass runs; draw clears it and sets hiding when the pass ends or there
     * is no reveal image.
     */
    private boolean revealing;

    private boolean hiding;

    /**
     * When set, the next draw sleeps two seconds before anything else.
     */
    private boolean pausing;

    /**
     * cellOrder[a][b] holds the draw step (1..16) of the cell that is a cells across and b cells
     * down.
     */
    private byte[][] cellOrder;

    // Step counter; 97..100 mark the pause, animation and finished states.
    private byte phase;

    /**
     * A quarter of the cover size, truncated: a 150-pixel-wide cover gives 37, so the four columns
     * span 148 pixels.
     */
    private byte cellWidth;

    private byte cellHeight;

    /**
     * Counts sprite draws; the sprite advances one frame only on even counts, so it plays at half
     * the draw rate.
     */
    private byte frameCounter = 0;

    /**
     * Used to centre both the cover grid and the animated sprite.
     */
    public static int screenWidth = 240;

    public static int screenHeight= 320;
    
    private AnimatedSprite anim;
    
    

    public LogoSplash() {
        String splashDefinition = AssetLoader.readText("/sys/m.ps");
        String[] splashEntries = AssetLoader.getLines(splashDefinition, "logo");
        // With no "logo" entries phase goes straight to 99, so isRunning is false and update moves
        // on at once.
        if (splashEntries == null) {
            phase = 99;
            return;
        }
        int index = 0;
        while (index < splashEntries.length) {
            if (splashEntries[index] == null) {
                index++;
                continue;
            }
            // Image entries: the first fills coverImage, the second revealImage, and later ones
            // are ignored.
            if (splashEntries[index].endsWith(".ps") || splashEntries[index].endsWith(".png")
                    || splashEntries[index].endsWith(".jpg")) {
                if (coverImage == null) {
                    coverImage = AssetLoader.loadImage(splashEntries[index]);
                    index++;
                    continue;
                }
                if (revealImage == null) {
                    revealImage = AssetLoader.loadImage(splashEntries[index]);
                }
            } else if (splashEntries[index].endsWith(".ani")) {
                // Every .ani entry reuses one sprite and replaces its frames, so the last such
                // entry is the one shown; it starts at frame 0, centred.
                AnimationReader reader = new AnimationReader();
                if (anim == null) {
                    anim = new AnimatedSprite();
                }
                reader.load(splashEntries[index]);
                reader.setBasePath("/");
                anim.frames = reader;
                anim.sequenceId = 0;
                anim.posX = screenWidth>>1;
            	anim.posY = screenHeight>>1;
            	anim.setFrameIndex(0);
            }
            index++;
        }
        if (coverImage != null) {
            // Shift binds looser than minus, so this is (screenWidth - width) / 2: a 160-wide
            // image on the 240 screen gets gridX 40.
            gridX = (short) (screenWidth - coverImage.getWidth() >> 1);
            gridY = (short) (screenHeight - coverImage.getHeight() >> 1);
            gridWidth = (short) coverImage.getWidth();
            gridHeight = (short) coverImage.getHeight();
            cellWidth = (byte) (coverImage.getWidth() / 4);
            cellHeight = (byte) (coverImage.getHeight() / 4);
            revealing = true;
            hiding = false;
            pausing = false;
            // shuffleCells leaves phase at -1, which makes the first draw clear the top area to
            // white.
            shuffleCells();
        } else {
            // Without a cover there is no grid: the next draw pauses two seconds and reaches the
            // sprite stage at phase 98 in the same call.
            phase = 97;
            hiding = false;
            pausing = true;
        }
    }

    // Gives each cell of the 4x4 grid a distinct random draw order from 1 to 16.
    private void shuffleCells() {
        // phase doubles as the next order number to hand out, so the loop ends once the 16th cell
        // is filled.
        phase = 1;
        if (cellOrder == null) {
            cellOrder = new byte[4][4];
        }
        for (byte row = 0; row < cellOrder.length; row++) {
            for (byte col = 0; col < cellOrder[row].length; col++) {
                cellOrder[row][col] = -1;
            }
        }
        // Picks random cells and skips ones already set, so it runs until the random picks have
        // reached all 16 cells.
        for (;;) {
            byte row = (byte) AssetLoader.randomInt(0, 3);
            byte col = (byte) AssetLoader.randomInt(0, 3);
            if (cellOrder[row][col] == -1) {
                cellOrder[row][col] = phase;
                phase++;
                if (phase > 16) {
                    break;
                }
            }
        }
        // -1 tells draw to clear the area to white before the pass starts.
        phase = -1;
    }

    public final void draw(Graphics graphics) {
        // Blocking two-second pauses: one when pausing is set, otherwise one when phase is 97
        // (moving to 98) or 99 (moving to 100).
        if (pausing) {
            pausing = false;
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } else if (phase == 97 || phase == 99) {
            if (phase == 97) {
                phase = 98;
            } else {
                phase = 100;
            }
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // Fills the top 220 rows white and moves phase to 0, so the increment below makes it 1.
        if (phase == -1) {
            graphics.setColor(16777215);
            graphics.setClip(0, 0, screenWidth, 220);
            graphics.fillRect(0, 0, screenWidth, 220);
            graphics.setClip(0, 0, 240, 220);
            phase++;
        }
        // Each call below 98 advances one step, so each pass shows one cell per draw: phase -1
        // becomes 0 and then 1, drawing order 1 on the first call.
        if (phase < 98) {
            phase++;
        }
        if (revealing) {
            // Without a reveal image the reveal pass is skipped and hiding starts.
            if (revealImage == null) {
                shuffleCells();
                phase = 0;
                pausing = false;
                revealing = false;
                hiding = true;
                return;
            }
            for (byte row = 0; row < cellOrder.length; row++) {
                for (byte col = 0; col < cellOrder[row].length; col++) {
                    if (cellOrder[row][col] == phase) {
                        // Clipping to one cell and drawing the whole image shows only that cell of
                        // it.
                        graphics.setClip(gridX + row * cellWidth, gridY + col * cellHeight,
                                cellWidth, cellHeight);
                        graphics.drawImage(revealImage, gridX, gridY, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                }
            }
            // After cell 16 is drawn, the next call reaches phase 17 and draws nothing; the order
            // is then reshuffled and hiding starts from phase 0.
            if (phase <= 16) {
                return;
            }
            shuffleCells();
            phase = 0;
            pausing = false;
            revealing = false;
            hiding = true;
        } else if (hiding) {
            if (coverImage == null) {
                phase = 97;
                hiding = false;
                pausing = true;
                return;
            }
            for (byte row = 0; row < cellOrder.length; row++) {
                for (byte col = 0; col < cellOrder[row].length; col++) {
                    if (cellOrder[row][col] == phase) {
                        // The cell is first filled white, then the cover is drawn under the same
                        // clip on top of it.
                        graphics.setColor(16777215);
                        graphics.setClip(gridX + row * cellWidth, gridY + col * cellHeight,
                                cellWidth, cellHeight);
                        graphics.fillRect(gridX, gridY, gridWidth, gridHeight);
                        graphics.setClip(gridX + row * cellWidth, gridY + col * cellHeight,
                                cellWidth, cellHeight);
                        graphics.drawImage(coverImage, gridX, gridY, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                }
            }
            if (phase <= 16) {
                return;
            }
            // Hiding done: the next draw pauses two seconds, moves phase from 97 to 98 and starts
            // the sprite.
            phase = 97;
            hiding = false;
            pausing = true;
        } else if (phase == 98) {
        	// No sprite: the splash ends right away.
        	if (anim == null) {
                phase = 99;
                return;
            }
        	graphics.setColor(0);
        	graphics.setClip(0,0,screenWidth,screenHeight);
        	graphics.fillRect(0,0,screenWidth,screenHeight);
        	
        	frameCounter++;
            // frameIndex advances every second call; once the last frame of sequence sequenceId is
            // showing, phase becomes 99 and this call still draws that frame.
            if (frameCounter % 2==0){
            	 if (anim.frameIndex < anim.getFrameLength(anim.sequenceId) - 1) {
                     anim.frameIndex++;
                 } else {
                     phase = 99;
                 }
            }
            anim.draw(graphics);
        }
    }

    public final void showProgress() {
    }

    // Hands over to the main menu once the splash has finished.
    public final void update() {
        if (!isRunning()) {
            GameCanvas.requestScene(2);
        }
    }

    public final void render(Graphics g) {
        draw(g);
    }

    public final void release() {
    }

    public final void onAction(int action) {
    }

    public final boolean isRunning() {
        // Only 99 counts as finished; 97, 98 and 100 all report running.
        if (phase == 99) {
            return false;
        }
        return true;
    }
    
   
}
