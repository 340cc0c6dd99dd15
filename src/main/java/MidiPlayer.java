import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound resource through javax.microedition.media. Where the device has no sound, or
 * the resource cannot be played, the player stays null and the game goes on silent.
 */
public final class MidiPlayer {

    private Player player;

    public MidiPlayer(String resource, String mimeType, int loopCount) {
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            player = Manager.createPlayer(in, mimeType);
            player.realize();
            player.setLoopCount(loopCount);
        } catch (Exception e) {
            player = null;
        }
    }

    public void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            player = null;
        }
    }

    public void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
