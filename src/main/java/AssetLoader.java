import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Resources, the save record, text drawing and small helpers shared by every scene.
 */
public final class AssetLoader {

    // Filled by loadBinary.
    public static byte[] actorData;
    public static byte[][] records;
    public static byte[][] sequenceData;

    public static Font font = Font.getDefaultFont();

    // Height of font; set by setFont.
    public static int lineHeight;

    private static final Random random = new Random();

    private AssetLoader() {
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("loadImage " + path + ": " + e);
            return null;
        }
    }

    public static String readText(String path) {
        try {
            InputStream in = AssetLoader.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // The text between each start marker and the end marker after it, without the line breaks
    // around it.
    public static String[] splitBetween(String text, String start, String end) {
        Vector sections = new Vector();
        int pos = 0;
        while ((pos = text.indexOf(start, pos)) >= 0) {
            pos += start.length();
            int stop = text.indexOf(end, pos);
            sections.addElement(text.substring(pos, stop).trim());
            pos = stop + end.length();
        }
        String[] result = new String[sections.size()];
        sections.copyInto(result);
        return result;
    }

    // The values of the lines "key:value", in order; null when there are none.
    public static String[] getLines(String text, String key) {
        Vector values = new Vector();
        int pos = 0;
        while (pos < text.length()) {
            int stop = text.indexOf('\n', pos);
            if (stop < 0) {
                stop = text.length();
            }
            String line = text.substring(pos, stop).trim();
            if (line.startsWith(key + ":")) {
                values.addElement(line.substring(key.length() + 1).trim());
            }
            pos = stop + 1;
        }
        if (values.size() == 0) {
            return null;
        }
        String[] result = new String[values.size()];
        values.copyInto(result);
        return result;
    }

    // min to max, both included.
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    // A negative delta removes -delta elements at index; a positive one inserts delta zeros there.
    public static int[] resizeArray(int[] a, int index, int delta) {
        int[] result = new int[a.length + delta];
        System.arraycopy(a, 0, result, 0, index);
        int from = delta > 0 ? index : index - delta;
        System.arraycopy(a, from, result, from + delta, a.length - from);
        return result;
    }

    public static boolean overlapsRect(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    // Two bytes, high first, as an unsigned 16-bit value.
    public static int combine(byte hi, byte lo) {
        return (hi & 0xFF) << 8 | lo & 0xFF;
    }

    /**
     * A .bin file, read big-endian: short n, then n regions of 6 bytes (actorData); short frame
     * count, then per frame a short length and that many bytes (records); short sequence count,
     * then per sequence a short length and that many bytes (sequenceData).
     */
    public static void loadBinary(String path) {
        try {
            DataInputStream in = new DataInputStream(AssetLoader.class.getResourceAsStream(path));
            actorData = new byte[in.readShort() * 6];
            in.readFully(actorData);
            records = readRows(in);
            sequenceData = readRows(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[][] readRows(DataInputStream in) throws IOException {
        byte[][] rows = new byte[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new byte[in.readShort()];
            in.readFully(rows[i]);
        }
        return rows;
    }

    public static String[] listEntries(String pak) {
        Vector names = new Vector();
        readPak(pak, null, names);
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    public static byte[] readEntry(String pak, String name) {
        return readPak(pak, name, null);
    }

    /**
     * A pack, read big-endian: short count, then per entry its name (readUTF), an int length and
     * that many bytes. Collects the names into names, or returns the bytes of the entry name.
     */
    private static byte[] readPak(String pak, String name, Vector names) {
        try {
            DataInputStream in = new DataInputStream(AssetLoader.class.getResourceAsStream(pak));
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                String entry = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (names != null) {
                    names.addElement(entry);
                } else if (entry.equals(name)) {
                    in.close();
                    return data;
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // GameCanvas's save is record 1 of its own store ("rus" belongs to RecordStoreManager).
    public static byte[] readSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void writeSave(byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    // size is a Font size of the plain system face.
    public static void setFont(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        lineHeight = font.getHeight();
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    // Text with its top-left at (x, y), outlined in borderColor, over a shadow 2 px down right.
    public static void drawText(Graphics g, String text, int x, int y, int textColor, int borderColor,
            int shadowColor) {
        g.setFont(font);
        g.setColor(shadowColor);
        g.drawString(text, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        drawOutlined(g, text, x, y, textColor, borderColor);
    }

    /**
     * One outlined line of a text box: the box is width x rowHeight at (x, y), the text
     * (lineHeight high) is centred in it vertically and cut at the box. cursorSize is not used:
     * the boxes draw no cursor.
     */
    public static void drawText(Graphics g, String text, int textColor, int borderColor, int x, int y,
            int width, int lineHeight, int rowHeight, int cursorSize) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x - 1, y, width + 2, rowHeight);
        g.setFont(font);
        drawOutlined(g, text, x, y + (rowHeight - lineHeight) / 2, textColor, borderColor);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void drawOutlined(Graphics g, String text, int x, int y, int textColor, int borderColor) {
        g.setColor(borderColor);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the w x h region at (sx, sy) of img with its top-left at (x, y); an empty region
    // draws nothing.
    public static void blit(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void log(String message) {
        System.out.println(message);
    }
}
