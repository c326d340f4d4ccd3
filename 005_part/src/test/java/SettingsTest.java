/*
 * Turns the sound off in settings and checks that flag 1 is cleared and the music player is gone.
 * It then exits and restarts to confirm the choice came back from storage, and turns the sound on
 * again with OK.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.media.Player;

import org.junit.Test;

import testkit.Midp.Screen;

/** Job 2: the sound row turns the music off and on, and the choice is kept across a restart. */
public class SettingsTest {

    /**
     * Reads the currentPlayer field of the current displayable; null means no music is loaded.
     */
    static Player music() {
        return get(current(), "currentPlayer");
    }

    static void toSettings() {
        Game.fire(4);
        GameController.setSelectedIndex(1);
        Game.fire(13);
    }

    @Test
    public void soundOffIsSavedAndOnAgain() {
        Game.startToTitle();
        assertEquals("title music plays", Player.STARTED, music().getState());
        toSettings();
        Screen row = Game.frame();
        assertTrue(row.all(), row.has("Sound"));
        // FIRE on the Sound row clears flag 1 and stops the music.
        key(Game.FIRE);
        assertFalse(BoardState.hasFlag(1));
        assertNull("the music stops", music());
        command("Back");
        // Without the bonus entry, Exit is index 6.
        GameController.setSelectedIndex(6);
        Object first = midlet();
        key(Game.FIRE);
        await("exit", 2000, () -> destroyed((javax.microedition.midlet.MIDlet) first));

        Game.startToTitle();
        assertFalse("sound off was saved", BoardState.hasFlag(1));
        assertNull(music());
        toSettings();
        // The OK command turns the sound back on here, not FIRE.
        command("OK");
        assertTrue(BoardState.hasFlag(1));
        assertEquals("the music starts again", Player.STARTED, music().getState());
    }
}
