/*
 * Runs the scripted opening cutscene: an intro paragraph scrolls up, an enemy walks in, the player
 * attacks it on a key press, and the scene hands over to scene 6. showProgress loads assets one
 * group per progress value from 1 to 8, and later groups rely on actors made by earlier ones.
 * update drives updateStory, a state machine on storyStep that moves and re-animates the three
 * actors and picks speaker and line through setDialog. render reads that state to draw the
 * background loop, sliding bars, actors, dialog panel and effect. GameCanvas.logicEnabled is on
 * while a key press is awaited, and the press hints show only then.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScene implements Scene {

    /**
     * When true, render draws effectSprites[1] over the scene; the attack in step 3 sets it, and
     * it is cleared when the bars slide fully back or in step 5.
     */
    private boolean showingDialog = false;
    
    /**
     * At or below 10 the black bars close in, from 11 to 19 they open, and at 20 or above none are
     * drawn; step 3 sets 0 and step 5 sets 30.
     */
    private int slideTimer = 20;

    /**
     * Height of each black bar at top and bottom, changed by 20 per render.
     */
    public int panelOffset = 0;

    /**
     * Added to frameIndex after each background draw, so the picture changes every third render
     * and the six frames cycle in 18 renders.
     */
    public int[] frameSteps = new int[]{
    	0, 0, 1
    };
    public int frameStep = 0;
    
    private Image[] frames = new Image[6];
    private int frameIndex = 0;
    
    private SpriteSheet portraits = null;
    
    private int speakerIndex = 0;
    private int textIndex = 0;
    private int storyStep = 0;
    /**
     * Top of the scrolling intro text; starts at the bottom edge and rises 2 pixels every even
     * frame.
     */
    private int textY = GameCanvas.screenHeight;
    /**
     * The dialog panel begins 128 pixels below this; on a 320-pixel screen panelY is 98 and the
     * panel starts at 226.
     */
    private static final int panelY = (GameCanvas.screenHeight - 124) >> 1;
    private TextPager textBox = null;
    /**
     * Index 0 is the intro paragraph held by textBox; renderSpeaker shows the others through
     * textIndex.
     */
    private String[] dialogLines = new String[]{
    	"无尽的黑夜中，你接到任务在古老的废墟清除盘踞已久的怪物.你可以靠消灭怪物来提升等级,从而提升自己的攻击力,怪物也会随着冒险的深入变的越来越强,在冒险中你会遇到许多未知的陷阱！",
    	"~~~~~~~~？", 
    	"怪物竟然在这里出现了！",
    	"~~~~~~~~~",
    	"按5键攻击",
    	"继续攻击！",
    	"终于消灭了！",
    	"...",
    	"...",
    	"好贱！！",
    	"我再赐你一招！",
    	"啊！！",
    	"留条命给你。",
    	"我会回来的！"
    };
    /**
     * 0 is the player, 1 the enemy that walks in from the right, 2 a second enemy placed off the
     * left edge.
     */
    private CellSprite[] actors = new CellSprite[3];
    /**
     * Step 4 moves on to the finishing blow only while this equals 15.
     */
    private int choiceResult = 15; 
    public Image[] pressHints = new Image[2];
    /**
     * 0 holds the blood effect, 1 the effect shown during the attack.
     */
    private CellSprite[] effectSprites = new CellSprite[2];

    /**
     * Logic, update and render stay off while the 9-step load progress starts; showProgress handles
     * steps 1 to 8.
     */
    public StoryScene() {
        GameCanvas.logicEnabled = false;
        GameCanvas.updateEnabled = false;
        GameCanvas.renderEnabled = false;
        GameCanvas.startProgress(9);
        GameCanvas.logicEnabled = true;
        GameCanvas.updateEnabled = true;
        GameCanvas.renderEnabled = true;
    }

    public final void onAction(int action) {
    }

    public final void release() {
        // update and render dereference actors and textBox, so neither may run after this.
        actors = null;
        textBox = null;
        dialogLines = null;
        portraits = null;
    }

    public final void showProgress() {
        // One case per progress value; 5 needs the actors from 3 and 4, since it sets the state of
        // all three.
        switch (GameCanvas.progressValue) {
            case 1:
                // Restarting the frame count lines up the text scroll and hint bobbing with the
                // scene start.
                GameCanvas.frameCount = 0;
                break;
            case 2:
            	try{
            		Image.createImage("/start.png");
            		// Six background frames cycled by renderBackground; an IOException stops
            		// loading at the failing file and is only printed.
            		frames[0] = Image.createImage("/start1.png");
            		frames[1] = Image.createImage("/start2.png");
            		frames[2] = Image.createImage("/start3.png");
            		frames[3] = Image.createImage("/start4.png");
            		frames[4] = Image.createImage("/start5.png");
            		frames[5] = Image.createImage("/start6.png");
            		frameIndex = 0;
            	}catch(IOException ex){
            		ex.printStackTrace();
            	}
                break;
            case 3:
                actors[0] = StageFactory.loadActor(50, GameCanvas.screenHeight / 2);
                effectSprites[1] = StageFactory.loadEffect("enemy2");
                effectSprites[0] = StageFactory.loadBlood();
                break;
            case 4:
                // Starts 20 pixels past the right edge, facing left; step 1 walks it in.
                actors[1] = StageFactory.loadEnemy(GameCanvas.screenWidth + 20, GameCanvas.screenHeight / 2);
                actors[1].mirrored = true;
                break;
            case 5:
                actors[2] = StageFactory.loadEnemy(-40, 88);
                actors[1].setDirection((byte) 2);
                setActorState(0, 4);
                setActorState(1, 5);
                setActorState(2, 0);
                break;
            case 6:
                // The text box fills the area below panelY+128 and holds the intro paragraph as
                // textBox.lines, which renderDialog scrolls.
                textBox = new TextPager(5, panelY + 128, GameCanvas.screenWidth - 25, GameCanvas.screenHeight - (panelY + 128), 16777215, 0, 0, 0, false);
                textBox.setText(dialogLines[0]);
                // renderSpeaker picks a region of this sheet by speakerIndex as the portrait.
                portraits = new SpriteSheet(AssetLoader.loadImage("/coin.png"), 3);
                portraits.addGrid(0, 0, 84, 28, 28, 28);
                pressHints[0] = AssetLoader.loadImage("/press.png");
                pressHints[1] = AssetLoader.loadImage("/press2.png");
                break;
            case 7:
                break;
            case 8:
            	GameCanvas.playMusic("/sound/2.mid");
                // Speaker -1 hides the portrait and line while the intro scrolls.
                setDialog(-1, 0);
                break;
        }
    }

    public final void update() {
        // The skip key requests scene 6, the same scene step 9 requests.
        if (GameCanvas.wasPressed(131072)) {
            GameCanvas.requestScene(6);
            return;
        }
        updateStory();
    }

    public final void render(Graphics graphics) {
        GameCanvas.fillScreen(0);
        graphics.setColor(0);
        renderBackground(graphics);
        // With a 320-pixel screen, panelOffset grows 0, 20, ..., 160; once it passes 160,
        // slideTimer becomes 15, the bars shrink again, and below 0 the effect stops.
        if (slideTimer <= 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, panelOffset);
            graphics.fillRect(0, GameCanvas.screenHeight - panelOffset, GameCanvas.screenWidth, (GameCanvas.screenHeight / 2));
            panelOffset += 20;
            if (panelOffset > GameCanvas.screenHeight / 2) {
                slideTimer = 15;
            }
        } else if (slideTimer < 20) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, panelOffset);
            graphics.fillRect(0, GameCanvas.screenHeight - panelOffset, GameCanvas.screenWidth, (GameCanvas.screenHeight / 2));
            panelOffset -= 20;
            if (panelOffset < 0) {
                showingDialog = false;
            }
        }
        actors[0].draw(graphics);
        actors[1].draw(graphics);
        actors[2].draw(graphics);
        // Uses the current colour, black here, to cover a 20-pixel strip at the right of the
        // picture area.
        graphics.fillRect(220, panelY, 20, 128);
        renderDialog(graphics);
        if (showingDialog) {
            // renderDialog left the clip on the panel, so it is reset to the full screen first; a
            // finished effect restarts at frame 0, so it loops.
            graphics.setClip(0, 0, 240, 320);
            effectSprites[1].draw(graphics);
            if (effectSprites[1].isFinished()) {
                effectSprites[1].setAnim(0, 0);
            }
        }
    }

    private void renderDialog(Graphics graphics) {
        // Everything drawn after this, the press hints included, is clipped to the panel.
        graphics.setClip(0, panelY + 128, GameCanvas.screenWidth, GameCanvas.screenHeight - (panelY + 128));
        graphics.setColor(0);
        graphics.fillRect(0, panelY + 128, GameCanvas.screenWidth, GameCanvas.screenHeight - (panelY + 128) - 7);
        switch (storyStep) {
            case 0:
                graphics.setColor(16777215);
                // The lines sit 20 pixels apart from textY and rise 1 pixel per frame on average
                // while storyStep is 0.
                if (GameCanvas.frameCount % 2 == 0) {
                    textY -= 2;
                }
                for (int line = 0; line < textBox.lines.length; line++) {
                    graphics.drawString(textBox.lines[line], 5, (20 * line) + textY, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
        renderSpeaker(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, GameCanvas.screenHeight - 12, GameCanvas.screenWidth, 13);
        // (frameCount / 2) % 2 toggles between 0 and 1 every two frames, moving each hint by one
        // pixel.
        if (GameCanvas.logicEnabled) {
        	graphics.drawImage(pressHints[0], 3, (GameCanvas.screenHeight - 6) + (GameCanvas.frameCount / 2) % 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(pressHints[1], (GameCanvas.screenWidth - 7) + (GameCanvas.frameCount / 2) % 2, GameCanvas.screenHeight - 10, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    private void renderBackground(Graphics graphics) {
    	graphics.drawImage(frames[frameIndex], GameCanvas.screenWidth/2, GameCanvas.screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
    	// frameStep runs 0, 1, 2 with steps 0, 0, 1, so frameIndex stays for three draws, then
    	// goes up by one, and it wraps from 6 back to 0.
    	frameIndex += frameSteps[frameStep];
    	frameStep++;
    	if (frameStep >= frameSteps.length) {
    		frameStep = 0;
    	}
    	if (frameIndex >= frames.length) {
    		frameIndex = 0;
    	}
    }
    

    private void updateStory() {
        System.out.println(storyStep);
        switch (storyStep) {
            case 0:
                // Intro: the player animates in place and the text box takes input until either
                // advance key is pressed.
                actors[0].advance();
                textBox.handleInput();
                if (!GameCanvas.wasPressed(262176) && !GameCanvas.wasPressed(65536)) {
                    break;
                }
                // Turning logicEnabled off hides the hints while the enemy walks in.
                storyStep++;
                setActorState(1, 0);
                GameCanvas.logicEnabled = false;
                break;
            case 1:
                // The enemy moves 3 pixels left every other frame until x 120; from 260 on a
                // 240-wide screen that takes 47 moves. The key check below runs even while it
                // walks.
                if (actors[1].posX > 120) {
                    if (GameCanvas.frameCount % 2 == 0) {
                        actors[1].moveBy(-3, 0);
                        actors[1].advance();
                    }
                } else {
                    setActorState(1, 5);
                    GameCanvas.logicEnabled = true;
                    setDialog(0, 1);
                }
                if (!GameCanvas.wasPressed(262176) && !GameCanvas.wasPressed(65536)) {
                    break;
                }
                setDialog(2, 2);
                setActorState(0, 0);
                storyStep++;
                GameCanvas.logicEnabled = false;
                break;
            case 2:
                // The player walks right 4 pixels per frame to x 86, which from its start at 50
                // takes 9 frames.
                actors[0].advance();
                if (actors[0].posX < 86) {
                    actors[0].moveBy(4, 0);
                    return;
                }
                setDialog(0, 3);
                // timers[1] counts frames here: state 13 is set on the first, and on the fifth
                // the exchange of blows starts.
                if (actors[0].timers[1] == 0) {
                    setActorState(0, 13);
                }
                actors[0].timers[1]++;
                if (actors[0].timers[1] != 5) {
                    break;
                }
                setActorState(0, 5);
                setActorState(1, 2);
                storyStep++;
                break;
            case 3:
                // After three enemy cycles, the states are reset each frame while the attack key
                // is awaited; setActorState zeroes timers[1], so it is set back to 3 to stay in
                // this branch.
                if (actors[0].timers[1] == 3) {
                    setDialog(2, 4);
                    GameCanvas.logicEnabled = true;
                    setActorState(0, 13);
                    setActorState(1, 5);
                    actors[0].timers[1] = 3;
                    // The attack starts the effect at (120, 130), closes the bars and plays the
                    // hit animation, then waits in step 4.
                    if (GameCanvas.wasPressed(262176)) {
                        setActorState(0, 6);
                        effectSprites[1].mirrored = true;
                        effectSprites[1].setPosition(120, 130);
                        showingDialog = true;
                        slideTimer = 0;
                        panelOffset = 0;
                        setActorState(1, 1);
                        storyStep++;
                        GameCanvas.logicEnabled = false;
                        setDialog(2, 5);
                        
                    }
                } else {
                    // Each finished enemy cycle adds one to timers[1], which setActorState left at
                    // 0, restarts state 2 and pushes both fighters 4 pixels left.
                    if (actors[1].isFinished()) {
                        actors[0].timers[1]++;
                        setActorState(1, 2);
                        actors[0].moveBy(-4, 0);
                        actors[1].moveBy(-4, 0);
                        return;
                    }
                }
                break;
            case 4:
                // When the attack animation ends, both fighters are pushed back right; with
                // choiceResult at 15 the finishing states start and step 5 follows.
                if (actors[0].attrs[1] == 6 && actors[0].isFinished()) {
                    actors[0].moveBy(4, 0);
                    actors[1].moveBy(4, 0);
                    if (choiceResult == 15) {
                        setActorState(0, 15);
                        setActorState(1, 3);
                        storyStep++;
                        return;
                    } else {
                        setActorState(0, 13);
                        setActorState(1, 5);
                        GameCanvas.logicEnabled = true;
                    }
                }
                if (actors[0].attrs[1] == 6 && GameCanvas.logicEnabled && GameCanvas.wasPressed(16400)) {
                    choiceResult = 15;
                }
                // In state 13 the attack key starts another attack.
                if (actors[0].attrs[1] == 13 && GameCanvas.wasPressed(262176)) {
                    setActorState(0, 6);
                    setActorState(1, 1);
                }
                break;
            case 5:
                actors[1].advance();
                // After state 15 ends, the player plays state 7 and the enemy state 4; after state
                // 7 ends, the scene goes to step 6 with bars and effect stopped.
                if (actors[0].isFinished()) {
                    if (actors[0].attrs[1] == 7) {
                        setActorState(0, 13);
                        storyStep++;
                        GameCanvas.logicEnabled = true;
                        slideTimer = 30;
                        showingDialog = false;
                        break;
                    }
                    setActorState(0, 7);
                    setActorState(1, 4);
                    setDialog(2, 6);
                    return;
                }
                break;
            case 6:
                // Hides the speaker and sends the player toward x 100 from whichever side it is
                // on; at exactly 100 neither branch runs and step 6 repeats.
                setDialog(-1, 8);
                if (actors[0].posX < 100) {
                    storyStep = 7;
                    setActorState(0, 0);
                }
                if (actors[0].posX > 100) {
                    storyStep = 8;
                    setActorState(0, 0);
                    actors[0].setDirection((byte) 2);
                }
                GameCanvas.logicEnabled = false;
                return;
            case 7:
                if (actors[0].posX < 100) {
                    actors[0].moveBy(4, 0);
                    actors[0].advance();
                    return;
                }
                storyStep = 9;
                setDialog(2, 8);
                setActorState(0, 4);
                return;
            case 8:
                if (actors[0].posX > 100) {
                    actors[0].moveBy(-4, 0);
                    actors[0].advance();
                    return;
                }
                setDialog(2, 8);
                storyStep = 9;
                setActorState(0, 4);
                return;
            case 9:
                GameCanvas.requestScene(6);
                break;
        }
    }

    /**
     * Resets the counter and records the state in attrs[1], which later steps read, then restarts
     * the sequence at frame 0.
     */
    private void setActorState(int actor, int state) {
        actors[actor].timers[1] = 0;
        actors[actor].attrs[1] = state;
        actors[actor].setAnim(state, 0);
    }

    private void setDialog(int speaker, int text) {
        // Speaker -1 hides both portrait and line; otherwise it picks the portrait region, and
        // text picks the dialog line.
        speakerIndex = speaker;
        textIndex = text;
    }

    private void renderSpeaker(Graphics graphics) {
        if (speakerIndex == -1)  {
            return;
        }
        // Portrait at the panel's left edge; the line text starts 38 pixels in and 10 below the
        // panel top.
        portraits.drawRegion(graphics, speakerIndex, 7, panelY + 128);
        graphics.setColor(16777215);
        graphics.drawString(dialogLines[textIndex], 38, (panelY + 128) + 10, Graphics.TOP | Graphics.LEFT);
    }
}
