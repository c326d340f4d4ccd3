/*
 * Walks the in-game menu: resuming, opening each page and going back, declining the exit question,
 * then exiting through name entry.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The in-game menu: resume, each page and back, the exit question, and exit through name entry. */
public class InGameMenuTest extends Rider {

    @Test
    public void resumePagesAndExitWithName() {
        MIDlet m = start("TimeRiderII");
        awaitScreen(557, 5000);
        key('1');
        soundToMenu(SOFT2);
        newGame();
        key('*');
        awaitScreen(125, 1000);
        // The map is released while the menu shows and rebuilt on resume.
        assertNull("map released", GameCanvas.mapLayer);
        key(FIRE);
        awaitScreen(0, 1000);
        assertNotNull("map rebuilt", GameCanvas.mapLayer);

        key(SOFT1);
        awaitScreen(125, 1000);
        // The four pages close with SOFT2 and # in turn.
        int[] backKeys = {SOFT2, '#', SOFT2, '#'};
        for (int page = 1; page <= 4; page++) {
            key(DOWN);
            key(FIRE);
            awaitScreen(page, 1000);
            key(backKeys[page - 1]);
            awaitScreen(125, 1000);
        }
        key(DOWN);
        key(FIRE);
        assertTrue("exit question", GameConfig.askingExit);
        // SOFT2 declines the exit question and stays on the menu.
        key(SOFT2);
        assertFalse(GameConfig.askingExit);
        assertEquals(125, GameConfig.screen);
        key(FIRE);
        // Confirming with SOFT1 leads to name entry before the MIDlet ends.
        key(SOFT1);
        assertTrue(get(current(), "editingName"));
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        assertFalse(destroyed(m));
        key(SOFT2);
        await("MIDlet destroyed", 2000, () -> destroyed(m));
        // The name is saved with mission 1.
        assertEquals("AB", GameCanvas.state.scoreTable[0][0]);
        assertEquals("1", GameCanvas.state.scoreTable[0][2]);
    }
}
