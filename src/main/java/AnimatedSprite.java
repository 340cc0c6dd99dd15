/*
 * Paints one frame of an AnimationReader at the sprite's position and tracks which sequence and
 * frame to show. When frames is null, draw paints nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Sprite {
    public AnimationReader frames;
    public byte sequenceId;
    public short frameIndex;

    public AnimatedSprite() {
        super(0, 0);
    }

    public final void draw(Graphics g) {
        if (frames != null) {
            frames.paintFrame(g, sequenceId, frameIndex, posX, posY);
        }
    }

    public final int getFrameLength(int i) {
        return frames.frameLengths[i];
    }

    public final void setFrameIndex(int i) {
        // An index past the current sequence's length leaves frameIndex unchanged and only prints
        // a message.
        if (i <= getFrameLength(sequenceId) - 1) {
            frameIndex = (short) i;
            return;
        }
        System.out.println("\u52a8\u753b" + frames.name + "\u5e27\u8d8a\u754c");
    }
}
