/*
 * Opens help, about and credits from the menu by index and checks their page texts. On help it
 * also checks that the first command reads More until the last page, where it reads OK.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.Test;

import testkit.Midp.Screen;

/** Job 3: the help, about and credits pages, turned with UP/DOWN or the soft keys. */
public class PagesTest {

    /**
     * Sets the selection directly instead of stepping with keys, then waits up to a second for the
     * state.
     */
    static void open(int item, int state) {
        GameController.setSelectedIndex(item);
        key(Game.FIRE);
        Game.awaitState(state, 1000);
    }

    @Test
    public void helpAboutAndCredits() {
        Game.startToTitle();
        Game.fire(4);

        open(2, 12);
        Screen first = Game.frame();
        assertTrue(first.all(), first.has("Keys") && first.has("Arrows walk"));
        assertEquals("More", commands().get(0).getLabel());
        key(Game.DOWN);
        Screen second = Game.frame();
        assertFalse(second.all(), second.has("Arrows walk"));
        assertEquals("the last page offers OK", "OK", commands().get(0).getLabel());
        // UP goes back to page one; the More command must then reach the same page that DOWN did,
        // compared by the texts drawn.
        key(Game.UP);
        assertTrue(Game.frame().has("Arrows walk"));
        command("More");
        assertEquals(second.texts, Game.frame().texts);
        command("OK");
        Game.awaitState(4, 1000);

        // Item 3 opens state 11; FIRE moves on to state 9 and FIRE again returns to the menu.
        open(3, 11);
        assertTrue(Game.frame().has("Tank Trek"));
        Game.fire(9);
        assertTrue(Game.frame().has("www.studio.example"));
        Game.fire(4);

        open(4, 14);
        Screen credits = Game.frame();
        assertTrue(credits.all(), credits.has("Credits") && credits.has("Thanks for playing!"));
        command("Back");
        Game.awaitState(4, 1000);
    }
}
