import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. GameCanvas holds the current scene and calls these each frame.
 */
public interface Scene {

    // Called once a frame while the loading bar runs.
    void showProgress();

    void update();

    void render(Graphics g);

    // Called before the next scene is built.
    void release();

    void onAction(int action);
}
