/**
 * A position in the world, shared by every sprite.
 */
public class Sprite {
    public int posX;
    public int posY;

    public Sprite(int x, int y) {
        posX = x;
        posY = y;
    }
}
