import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through MMAPI: tracks 0..4 are the MIDI files /sound/0.mid .. /sound/4.mid, one playing at
 * a time. Sound starts disabled (the game asks in state 0), and nothing plays while it is.
 */
public final class SoundPlayer {
    private static boolean enabled = false;
    private static Player player;

    /** Stops the current track and plays track 0..4, looping forever when loop is set. */
    public static void play(int track, boolean loop) {
        if (!enabled) {
            return;
        }
        stop();
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream("/sound/" + track + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
        player.close();
        player = null;
    }

    public static boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** The short item pickup sound: a high tone, played over any music. */
    public static void playEffect() {
        if (!enabled) {
            return;
        }
        try {
            Manager.playTone(84, 150, 80);
        } catch (Exception e) {
        }
    }

    /** The test sound of the options screen. */
    public static void playTest() {
        play(0, false);
    }
}
