package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sound (GameScreen.audio). Ids 0-5 are the music tracks of MusicPlayer.trackNames,
 * played by the one MusicPlayer in sound; every other id is an effect of the sound bank read from
 * the 'a' file at boot step 7: addResource names the files, addSound says which file an id plays
 * and how. Nothing is played while the sound is disabled.
 */
public final class AccountState extends SoundToggle {
    /** The music player, made by initSounds once the sound bank is read. */
    public static MusicPlayer sound;

    /** Resource code to resource name, e.g. "/hit.wav". */
    private final Hashtable resourceNames = new Hashtable();
    /** Effect id to {resource code, volume, play count, priority}. */
    private final Hashtable soundBank = new Hashtable();

    /** The last effect started, and the priority it was started with. */
    private Player effectPlayer;
    private int effectPriority;

    public static void initSounds() {
        sound = new MusicPlayer();
    }

    /** Plays music track id, or else effect id. */
    public final void play(int id) {
        if (id >= 0 && id < MusicPlayer.trackNames.length) {
            sendCommand(id);
            return;
        }
        playEffect(id);
    }

    /** Registers the resource a sound entry can name by code. */
    public final void addResource(int code, String text) {
        if (!text.startsWith("/")) {
            text = "/" + text;
        }
        resourceNames.put(new Integer(code), text);
    }

    /**
     * Registers effect id: resource is the code of its file (addResource), volume its level 1-100
     * (0 keeps the player's own), count how many times it plays (0 or 1: once). The priority, read
     * only when flags has bit 0x10000, keeps a playing effect from being cut by one of lower
     * priority.
     */
    public final void addSound(int id, int resource, int flags, int volume, int count, int priority) {
        if ((flags & 0x10000) == 0) {
            priority = 0;
        }
        soundBank.put(new Integer(id), new int[] { resource, volume, count, priority });
    }

    /**
     * Starts effect id in place of the last effect, unless that one is still playing with a higher
     * priority. Unknown ids and files that cannot be played are skipped.
     */
    public final void playEffect(int id) {
        if (!enabled) {
            return;
        }
        final int[] entry = (int[]) soundBank.get(new Integer(id));
        if (entry == null) {
            return;
        }
        final String name = (String) resourceNames.get(new Integer(entry[0]));
        if (name == null) {
            return;
        }
        try {
            if (effectPlayer != null) {
                if (effectPlayer.getState() == Player.STARTED && effectPriority > entry[3]) {
                    return;
                }
                effectPlayer.close();
                effectPlayer = null;
            }
            final InputStream in = AccountState.class.getResourceAsStream(name);
            if (in == null) {
                return;
            }
            final Player player = Manager.createPlayer(in, contentType(name));
            player.realize();
            if (entry[1] > 0) {
                final VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
                if (volume != null) {
                    volume.setLevel(Math.min(100, entry[1]));
                }
            }
            if (entry[2] > 1) {
                player.setLoopCount(entry[2]);
            }
            player.prefetch();
            player.start();
            effectPlayer = player;
            effectPriority = entry[3];
        } catch (Exception e) {
        }
    }

    /** The content type for a resource name: WAV, MP3, else MIDI. */
    private static String contentType(String name) {
        final String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "audio/midi";
    }
}
