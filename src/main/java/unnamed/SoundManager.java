package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Music (one MIDI track at a time) and sound effects (WAV players kept by path). A player that
 * cannot be made or started (no audio device) leaves the game silent: the failure is ignored.
 */
public final class SoundManager implements PlayerListener {

    private static final SoundManager LISTENER = new SoundManager();

    private static boolean musicOn = true;
    private static boolean sfxOn = true;
    private static int level = 100;
    private static Hashtable effects = new Hashtable();
    private static Player music;
    private static String lastTrack;
    private static boolean lastLoop;
    /** Music should be sounding now (also when its player failed). */
    private static boolean musicPlaying;

    private SoundManager() {
    }

    /** Prepares the effect at path so that playEffect starts quickly. */
    public static synchronized void load(String path) {
        effect(path);
    }

    /** Takes the audio resources for every loaded effect. */
    public static synchronized void finishLoading() {
        for (Enumeration e = effects.elements(); e.hasMoreElements();) {
            try {
                ((Player) e.nextElement()).prefetch();
            } catch (Exception ex) {
                // stays silent
            }
        }
    }

    public static synchronized void playEffect(String path) {
        if (!sfxOn) {
            return;
        }
        Player p = effect(path);
        if (p == null) {
            return;
        }
        try {
            p.stop();
            p.setMediaTime(0);
            p.start();
        } catch (Exception e) {
            // stays silent
        }
    }

    private static Player effect(String path) {
        Player p = (Player) effects.get(path);
        if (p == null) {
            p = create(path, "audio/x-wav");
            if (p != null) {
                effects.put(path, p);
            }
        }
        return p;
    }

    private static Player create(String path, String type) {
        try {
            Player p = Manager.createPlayer(ResourceLoader.load(path), type);
            p.realize();
            setVolume(p);
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    private static void setVolume(Player p) {
        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(level);
        }
    }

    /** Plays the MIDI track at path (once or looped), replacing the current one. */
    public static synchronized void playMidi(String path, boolean loop) {
        closeMusic();
        lastTrack = path;
        lastLoop = loop;
        if (!musicOn) {
            return;
        }
        musicPlaying = loop;
        music = create(path, "audio/midi");
        if (music == null) {
            return;
        }
        try {
            music.addPlayerListener(LISTENER);
            music.setLoopCount(loop ? -1 : 1);
            music.start();
            musicPlaying = sounds();
        } catch (Exception e) {
            // stays silent
        }
    }

    /**
     * A started track sounds on while it loops or has a length. One the device could not open
     * (no synthesizer) has no length and never ends.
     */
    private static boolean sounds() {
        return lastLoop || music.getDuration() != 0;
    }

    public static synchronized boolean isPlaying() {
        return musicPlaying;
    }

    public void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            synchronized (SoundManager.class) {
                if (player == music && !lastLoop) {
                    musicPlaying = false;
                }
            }
        }
    }

    /** Stops the music where it is. resume() goes on from there. */
    public static synchronized void pause() {
        musicPlaying = false;
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
                // stays silent
            }
        }
    }

    /** Brings back the last track: goes on after pause(), starts again after stopAll(). */
    public static synchronized void resume() {
        if (!musicOn || lastTrack == null) {
            return;
        }
        if (music == null) {
            playMidi(lastTrack, lastLoop);
            return;
        }
        musicPlaying = lastLoop;
        try {
            music.start();
            musicPlaying = sounds();
        } catch (Exception e) {
            // stays silent
        }
    }

    /** Stops the music and every effect. */
    public static synchronized void stopAll() {
        closeMusic();
        for (Enumeration e = effects.elements(); e.hasMoreElements();) {
            try {
                ((Player) e.nextElement()).stop();
            } catch (Exception ex) {
                // stays silent
            }
        }
    }

    private static void closeMusic() {
        musicPlaying = false;
        if (music != null) {
            music.close();
            music = null;
        }
    }

    /** Music switch. Off stops the music; on does not start it. */
    public static synchronized void setMusicOn(boolean on) {
        musicOn = on;
        if (!on) {
            closeMusic();
        }
    }

    /** Sound effect switch. */
    public static synchronized void setSfxOn(boolean on) {
        sfxOn = on;
    }

    /** Volume 0..100 of the music and the effects. */
    public static synchronized void setLevel(int volume) {
        level = volume;
        if (music != null) {
            setVolume(music);
        }
        for (Enumeration e = effects.elements(); e.hasMoreElements();) {
            setVolume((Player) e.nextElement());
        }
    }

    /** Stops all sound and frees every player (before the game ends). */
    public static synchronized void reset() {
        closeMusic();
        lastTrack = null;
        for (Enumeration e = effects.elements(); e.hasMoreElements();) {
            ((Player) e.nextElement()).close();
        }
        effects.clear();
    }
}
