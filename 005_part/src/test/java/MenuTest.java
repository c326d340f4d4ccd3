/*
 * Starts the MIDlet from cold and checks that loading finished, with the logo released and the
 * progress counter at four. It then drives the title and the list menu with direction keys, FIRE
 * and soft-key commands, checking the selected index, the entries shown and the wrap-around.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.Test;

import testkit.Midp.Screen;

/** Job 1: the splash while loading, then the title and its list menu with keys and soft keys. */
public class MenuTest {

    @Test
    public void splashThenTitleThenMenu() {
        start("Main");
        Object main = midlet();
        await("loaded", 15000, () -> (Boolean) get(main, "loaded"));
        assertNull("the logo was drawn once and let go", get(main, "logo"));
        assertEquals("four loading steps fill the bar", 4, (int) (Integer) get(main, "loadProgress"));
        Game.awaitState(1, 1000);
        // A pixel of a freshly painted whole frame checks that the title image is shown.
        assertEquals("the title image", 0x203040, Game.frame().rgb(88, 90));

        Game.fire(4);
        Screen menu = Game.frame();
        assertTrue(menu.all(), menu.has("Play") && menu.has("Settings") && menu.has("Help") && menu.has("About"));
        assertFalse("no bonus before the last world is done", menu.has("Bonus"));
        assertEquals("[OK, Back]", labels());
        key(Game.DOWN);
        key(Game.DOWN);
        // From index 0, two DOWN presses select index 2, which FIRE opens as state 12.
        assertEquals(2, GameController.getSelectedIndex());
        Game.fire(12);
        command("Back");
        Game.awaitState(4, 1000);
        // UP from index 2 selects index 1, which OK opens as state 13.
        key(Game.UP);
        command("OK");
        Game.awaitState(13, 1000);
        command("Back");
        // Two UP presses from index 1 pass index 0 and wrap round to the last entry, Exit.
        key(Game.UP);
        key(Game.UP);
        assertTrue("the list wraps to its end", Game.frame().has("Exit"));
        command("Back");
        Game.awaitState(1, 1000);
        // On the title, the key '0' opens the menu as well as FIRE.
        key('0');
        Game.awaitState(4, 1000);
    }

    /**
     * Joins the labels of the current commands as "[A, B]" so the soft-key set compares as one
     * string; no commands give "[]".
     */
    static String labels() {
        StringBuilder b = new StringBuilder();
        for (javax.microedition.lcdui.Command c : commands()) {
            b.append(b.length() == 0 ? "" : ", ").append(c.getLabel());
        }
        return "[" + b + "]";
    }
}
