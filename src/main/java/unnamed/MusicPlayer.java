/*
 * Plays game music through one shared MIDP Player held in static fields. playIfEnabled is the
 * entry point: it checks the volume and the option bits, and it reloads through playTrack only
 * when the requested track differs from the one last asked for. It then starts playback; playTrack
 * itself only loads and prefetches. stop and reset wind the player back, and reset also forgets
 * the current track. Each state change is waited out by spinning on getState, so callers block
 * until the player reaches the state asked for.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
    /**
     * The single player instance; it is null when nothing is loaded or when the last load failed.
     */
    private static Player player;
    /**
     * Track number last requested through playIfEnabled; -1 makes the next request load whatever
     * track is asked for.
     */
    private static int currentTrack;
    /**
     * Loop count for each track number, passed to setLoopCount. A value of -1 repeats tracks 1 to
     * 9 endlessly, while tracks 0 and 10 to 17 play once. A track outside 0..17 throws inside
     * playTrack's try block and leaves no player.
     */
    private static int[] loopCounts;
    private static int volume;
    
    static {
        MusicPlayer.player = null;
        MusicPlayer.currentTrack = -1;
        MusicPlayer.loopCounts = new int[] { 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, 1, 1, 1, 1, 1, 1 };
        // Level multiplier: playTrack sets the player to volume * 25, so 2 gives 50. A value of 0
        // makes playIfEnabled return at once.
        MusicPlayer.volume = 2;
    }
    
    public static void playDefault() {
        playTrack(2);
    }
    
    public static final void playTrack(final int i) {
        System.out.println(new StringBuffer().append("_newMusic = ").append(i).toString());
        // The old player is deallocated and closed before the new resource is read, with each
        // state waited for, and then released so it can be collected.
        if (MusicPlayer.player != null) {
            MusicPlayer.player.deallocate();
            while (MusicPlayer.player.getState() != Player.REALIZED) {}
            MusicPlayer.player.close();
            while (MusicPlayer.player.getState() != Player.CLOSED) {}
            MusicPlayer.player = null;
            System.gc();
        }
        final String string = new StringBuffer().append("/").append(i).append(".b").toString();
        try {
            final InputStream resourceAsStream;
            // the first byte of the resource selects the audio format
            final int n = (resourceAsStream = GameCanvas.instance.getClass().getResourceAsStream(string)).read();
            // Reads the rest of the resource after the format byte, in one read sized by
            // available().
            final byte[] array = new byte[resourceAsStream.available()];
            resourceAsStream.read(array);
            resourceAsStream.close();
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
            // An unknown format byte leaves player null, so realize throws and the catch below
            // keeps it null.
            switch (n) {
                case 0: {
                    MusicPlayer.player = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
                    break;
                }
                case 3: {
                    MusicPlayer.player = Manager.createPlayer(byteArrayInputStream, "audio/mpeg");
                    break;
                }
                case 2: {
                    MusicPlayer.player = Manager.createPlayer(byteArrayInputStream, "audio/amr");
                    break;
                }
                case 1: {
                    MusicPlayer.player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                    break;
                }
            }
            byteArrayInputStream.close();
            // realize and prefetch are waited out so that setLoopCount and the volume control
            // apply to a prefetched player; playback does not start here.
            MusicPlayer.player.realize();
            while (MusicPlayer.player.getState() != Player.REALIZED) {}
            MusicPlayer.player.prefetch();
            while (MusicPlayer.player.getState() != Player.PREFETCHED) {}
            MusicPlayer.player.setLoopCount(MusicPlayer.loopCounts[i]);
            ((VolumeControl)MusicPlayer.player.getControl("VolumeControl")).setLevel(MusicPlayer.volume * 25);
            System.gc();
        }
        catch (Exception ex) {
            MusicPlayer.player = null;
        }
    }
    
    public static final void playIfEnabled(final int currentTrack) {
        if (MusicPlayer.volume == 0) {
            return;
        }
        // Option bit 0x1 enables tracks below 10, and bit 0x2 enables tracks 10 and up.
        if ((Game.options & 0x1) == 0x0 && currentTrack < 10) {
            return;
        }
        if ((Game.options & 0x2) == 0x0 && currentTrack >= 10) {
            return;
        }
        // The track number is recorded even when loading fails, so a failed track is not tried
        // again until a different track is asked for or reset runs.
        if (currentTrack != MusicPlayer.currentTrack) {
            if (MusicPlayer.player != null) {
                if (MusicPlayer.player.getState() == Player.STARTED) {
                    stop();
                }
            }
            playTrack(currentTrack);
            MusicPlayer.currentTrack = currentTrack;
        }
        if (MusicPlayer.player == null || MusicPlayer.player.getState() == Player.STARTED) {
            return;
        }
        try {
            ((VolumeControl)MusicPlayer.player.getControl("VolumeControl")).setLevel(60);
            MusicPlayer.player.start();
        }
        catch (Exception ex) {}
    }
    
    public static final void stop() {
        if (MusicPlayer.player == null) {
            return;
        }
        if (MusicPlayer.player.getState() != Player.STARTED) {
            return;
        }
        try {
            MusicPlayer.player.stop();
        }
        catch (Exception ex) {}
        // Blocks until the player settles back in PREFETCHED, so a following start or close finds
        // it stopped.
        while (MusicPlayer.player.getState() != Player.PREFETCHED) {}
    }
    
    public static void reset() {
        stop();
        if (MusicPlayer.player != null) {
            MusicPlayer.player.close();
        }
        MusicPlayer.player = null;
        // Clearing the track number makes the next playIfEnabled reload even the same track.
        MusicPlayer.currentTrack = -1;
    }
    
    public static final void notifyGame() {
        Game.updateMusic();
    }
}
