/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager, which it shadows (the
 * program's classes come before MicroEmulator's jars on the class path). Sounds are played by
 * MicroEmulator's own players, made as its Manager makes them; a "capture://" locator, for which
 * MicroEmulator's Manager gives null, gets the camera stand-in CapturePlayer.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    private static final PCTone pcTone = new PCTone();

    public static Player createPlayer(String locator) throws IOException, MediaException {
        return locator != null && locator.startsWith("capture://") ? new CapturePlayer() : null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    /** Called by MicroEmulator's own tone player (PCTonePlayer). */
    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
