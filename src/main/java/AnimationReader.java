import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame sequences cut from one image, read from an .ani file; each frame is drawn centred on a
 * point.
 */
public final class AnimationReader {

    // The .ani path, for messages.
    public String name;

    // Frame count of each sequence.
    public int[] frameLengths;

    private String imageName;

    private Image image;

    // {x, y, width, height} of each frame's region in the image, by sequence and frame.
    private short[][][] frames;

    /**
     * An .ani file, read big-endian: the image file name (readUTF), a byte sequence count, then
     * per sequence a byte frame count and per frame four shorts: x, y, width and height of its
     * region in the image.
     */
    public void load(String path) {
        name = path;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            imageName = in.readUTF();
            frames = new short[in.readByte()][][];
            frameLengths = new int[frames.length];
            for (int seq = 0; seq < frames.length; seq++) {
                frameLengths[seq] = in.readByte();
                frames[seq] = new short[frameLengths[seq]][4];
                for (int frame = 0; frame < frameLengths[seq]; frame++) {
                    for (int i = 0; i < 4; i++) {
                        frames[seq][frame][i] = in.readShort();
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Loads the image named in the file from this folder, so it comes after load.
    public void setBasePath(String path) {
        image = AssetLoader.loadImage(path + imageName);
    }

    public void paintFrame(Graphics g, int seq, int frame, int x, int y) {
        short[] region = frames[seq][frame];
        g.drawRegion(image, region[0], region[1], region[2], region[3], 0, x, y,
                Graphics.HCENTER | Graphics.VCENTER);
    }
}
