import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows one GameCanvas and runs its loop once a frame until the menu's Exit sets EXIT.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    public static GameMIDlet instance;

    // Set by the main menu's Exit entry; the loop then ends the MIDlet.
    public static boolean EXIT = false;

    // One frame of the loop, in milliseconds.
    private static final int FRAME_TIME = 80;

    private GameCanvas canvas;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.release();
    }

    public void run() {
        while (!EXIT) {
            long start = System.currentTimeMillis();
            canvas.gameLoop();
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        destroyApp(true);
        notifyDestroyed();
    }
}
