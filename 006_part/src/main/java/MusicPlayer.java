import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's tunes through MMAPI, one at a time: track n is the MIDI file /music/n.mid.
 */
public class MusicPlayer
{
    private Player player;
    private int track;

    public void playTrack(int track, boolean loop)
    {
        // Only one player exists at a time. The old one is closed before the next opens.
        stop();
        // Kept even when loading fails below.
        this.track = track;
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music/" + track + ".mid"), "audio/midi");
            // -1 loops without end.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        }
        catch(Exception e)
        {
            System.out.println("music err:" + e);
        }
    }

    public void stop()
    {
        if(player != null)
        {
            player.close();
            player = null;
        }
    }
}
