/*
 * Plays world 0 on foot, walks into damage, then types four digit codes ended by '#' and checks
 * what each changes: health, lasers, budget and unlocked worlds. It then resets from the menu,
 * exits and restarts to check that the reset was stored.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 7: the codes typed as digits then '#', then reset and exit from the menu. */
public class CodesTest {

    @Test
    public void codesThenResetAndExit() {
        Game.startToTitle();
        Game.play(0, 0);
        // Walking down to row 2 and then right until health drops below 100 gives the first code
        // something to refill.
        Game.hold(Game.DOWN, () -> Game.hero().getTileY() >= 2);
        Game.hold(Game.RIGHT, () -> Game.hero().getHealth() < 100);
        type("4325#");
        assertEquals("health refilled", 100, Game.hero().getHealth());
        type("6622#");
        assertEquals("lasers gone", 0, BoardState.getEntryCount());
        // With the lasers gone, the walk to column 11 leaves health at 100.
        Game.hold(Game.RIGHT, () -> Game.hero().getTileX() >= 11);
        assertEquals(100, Game.hero().getHealth());
        type("6669#");
        assertEquals(100, BoardState.getBudget());
        type("8622#");
        // After 8622#, worlds 0 to 5 are open and world 6 stays locked.
        for (int w = 0; w < 6; w++) {
            assertTrue("world " + w, BoardState.isUnlocked(w));
        }
        assertFalse(BoardState.isUnlocked(6));

        command("Pause");
        command("Quit");
        Game.awaitState(4, 3000);
        // Quit leads back to the menu (state 4), where index 5 is the Reset entry, as the frame
        // check shows.
        GameController.setSelectedIndex(5);
        assertTrue(Game.frame().has("Reset"));
        key(Game.FIRE);
        assertEquals(0, BoardState.getBudget());
        assertFalse(BoardState.isUnlocked(0));
        GameController.setSelectedIndex(6);
        // The old MIDlet is kept so that the exit can be checked on that instance.
        MIDlet first = midlet();
        key(Game.FIRE);
        await("exit", 2000, () -> destroyed(first));
        Game.restart();
        assertEquals(0, BoardState.getBudget());
        assertFalse("the reset was saved", BoardState.isUnlocked(0));
    }
}
