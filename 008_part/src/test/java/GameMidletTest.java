/*
 * Plays the adventure from one start. The tests run in name order, and each picks up from the
 * screen state the one before left. Progress is read from GameScreen's stateId and from private
 * fields read by reflection: text() puts the state before the first page's text. hold() presses a
 * key and waits before releasing it. verb() moves along the verb bar, and act() chooses a verb,
 * goes down to a list row and runs it. f_ quits and starts a new MIDlet to check the save made on
 * entering the garden in e_.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The adventure from the MIDlet's start: loading, menu, verbs, inventory, rooms, the end, the saved game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMidletTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;
    static MIDlet midlet;
    static GameScreen c;
    /**
     * Start time, used in a_ to check the splash lasted at least 2 s.
     */
    static long started;

    @BeforeClass
    public static void startUp() {
        started = System.currentTimeMillis();
        midlet = start("GameMidlet");
        c = (GameScreen) current();
    }

    /** Holds a key until the game loop has acted on it, as a player's press lasts a few frames. */
    static void hold(int key, String what, BooleanSupplier done) {
        press(key);
        await(what, 3000, done);
        release(key);
    }

    static List menu() {
        await("menu", 2000, () -> current() instanceof List);
        return (List) current();
    }

    static String text() {
        // Puts the state first, so one startsWith checks both the state and the page text.
        return c.stateId + " " + ((StringBuffer[]) get(c, "pageBuffers"))[0];
    }

    static String status() {
        return ((String[]) get(c, "lines"))[0];
    }

    static String footer() {
        return get(c, "footerText");
    }

    /** From the verb bar: picks the verb, opens its list, runs the script on the object in the given row. */
    static void verb(int verb) {
        // At most six RIGHT presses, one per verb including Inventory. The assert catches a verb
        // the bar never reaches.
        for (int i = 0; i < 6 && c.verbIndex != verb; i++) {
            key(RIGHT);
        }
        assertEquals(verb, c.verbIndex);
    }

    static void act(int verb, int row) {
        verb(verb);
        // FIRE opens the object list, state 5, and each DOWN then moves one row.
        hold(FIRE, "object list", () -> c.stateId == 5);
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        // Also accepts state 10, so the wait ends whether or not the reply has already been read
        // to its end.
        hold(FIRE, "script text", () -> c.stateId == 28 || c.stateId == 10);
    }

    /** FIRE closes a text once it is read to its end (state 28); in state 10 the game ignores it. */
    static void closeText() {
        await("text at its end", 2000, () -> c.stateId == 28);
        hold(FIRE, "verb bar", () -> c.stateId == 3);
    }

    @Test
    public void a_splashAndLoadingThenAnyKeyToMenu() {
        sleep(300);
        // loadProgress stays at 1 while the splash is shown.
        assertEquals("the splash holds the loading back", 1, c.loadProgress);
        key('7');
        assertSame("no key leaves the splash", c, current());
        await("loading done", 6000, () -> c.loadProgress == 0);
        assertTrue("splash shown for 2 s", System.currentTimeMillis() - started >= 2000);
        assertSame(c, current());
        key('7');
        assertEquals("New game", menu().getString(0));
    }

    @Test
    public void b_newGameThenContinue() {
        key(FIRE);
        // A new game opens in state 10 with the hall's text.
        await("the hall's text", 3000, () -> c.stateId == 10 && text().contains("You stand in the hall"));
        assertEquals("Hall", status());
        key(SOFT1);
        List m = menu();
        assertEquals("Continue", m.getString(0));
        assertEquals(5, m.size());
        key(FIRE);
        await("back in the game", 2000, () -> current() == c);
        // Holding DOWN scrolls to the end of the text, state 28, where the page starts with
        // "castle.".
        hold(DOWN, "text read to its end", () -> c.stateId == 28);
        assertTrue(text(), text().startsWith("28 castle."));
    }

    @Test
    public void c_verbBarCyclesAndRunsEachVerb() {
        closeText();
        String verbs = footer();
        for (int i = 0; i < 5; i++) {
            // Even steps press RIGHT and odd steps '6', each one verb to the right. Five moves
            // from Look pass Talk and wrap back to Look, with no Inventory while it is empty.
            key(i % 2 == 0 ? RIGHT : '6');
            verbs += "," + footer();
        }
        assertEquals("the empty inventory is skipped", "Look,Use,Take,Walk,Talk,Look", verbs);
        // LEFT and then '4' move two verbs left from Look, wrapping past Talk to Walk.
        key(LEFT);
        key('4');
        assertEquals("Walk", footer());
        // In verb-bar state 3, UP shows the top of the hall's text and '8' scrolls it down.
        key(UP);
        assertTrue(text(), text().startsWith("3 You stand in the hall"));
        key('8');
        assertTrue(text(), text().startsWith("3 castle."));

        String[] replies = {"The painting shows", "The door is locked.", "The door to the garden is locked.",
            "Guard: The garden door", "You pick up a small key."};
        // Runs verbs 0, 1, 3, 4 and 2 on row 0, each matched to the reply at the same index, so
        // Take is run last.
        int[] verbOrder = {0, 1, 3, 4, 2};
        for (int i = 0; i < 5; i++) {
            act(verbOrder[i], 0);
            assertTrue(text(), text().contains(replies[i]));
            closeText();
        }
        // Taking the key leaves option count 2 at zero and puts Key in the inventory.
        assertEquals("taken from the room", 0, c.optionCounts[2]);
        assertEquals("Key", c.inventoryTexts[0].toString());
    }

    @Test
    public void d_inventoryActionBoxAndUseWithSecondObject() {
        // Verb 5 can be reached now that the inventory holds an item.
        verb(5);
        assertEquals("Inventory", footer());
        hold(FIRE, "item list", () -> c.stateId == 5);
        hold(FIRE, "action box", () -> c.stateId == 17);
        assertEquals("Key", status());
        assertEquals("Look at", c.optionBuffers[0].toString());
        assertEquals("Use with", c.optionBuffers[2].toString());
        // '3' closes the action box without choosing, going back to state 3.
        key('3');
        await("box closed", 2000, () -> c.stateId == 3);

        hold(FIRE, "item list", () -> c.stateId == 5);
        hold(FIRE, "action box", () -> c.stateId == 17);
        hold(FIRE, "look at the key", () -> c.stateId == 28);
        assertTrue(text(), text().contains("A small brass key."));
        closeText();

        hold(FIRE, "item list", () -> c.stateId == 5);
        hold(FIRE, "action box", () -> c.stateId == 17);
        // Two DOWN presses from "Look at" reach "Use with", which asks for a second object (state
        // 20).
        key(DOWN);
        key(DOWN);
        hold(FIRE, "second object", () -> c.stateId == 20);
        assertEquals("Door", c.optionBuffers[0].toString());
        hold(FIRE, "key used with the door", () -> c.stateId == 28);
        assertTrue(text(), text().contains("The key turns in the lock"));
        closeText();
    }

    @Test
    public void e_roomChangeAndTheEnd() {
        act(3, 0);
        await("garden", 2000, () -> text().contains("A quiet garden"));
        assertEquals("Garden", status());
        // charAt(2) is compared with the number 1, so the stored char must have code 1, not the
        // digit '1'.
        assertEquals("autosaved on entry, in the garden", 1, c.host.getSetting("1").charAt(2));
        closeText();
        act(3, 1);
        // Walking to row 1 from the garden goes back to the hall in state 10.
        assertTrue(text(), text().startsWith("10 You stand in the hall"));
        hold(DOWN, "text read to its end", () -> c.stateId == 28);
        assertEquals("the key is not there to take again", 0, c.optionCounts[2]);
        closeText();
        act(3, 0);
        await("garden", 2000, () -> text().contains("A quiet garden"));
        closeText();
        verb(3);
        hold(FIRE, "walk list", () -> c.stateId == 5);
        assertEquals("Gate", c.optionBuffers[0].toString());
        // Walking to the gate ends the game in state 25.
        hold(FIRE, "the end", () -> c.stateId == 25);
        assertEquals("The End", status());
        assertTrue(text(), text().contains("You step through the gate"));
    }

    @Test
    public void f_savedGameOfferedAfterRestart() {
        key(SOFT1);
        List m = menu();
        // Pressing DOWN size minus 1 times from row 0 reaches the last entry, and FIRE there
        // quits.
        for (int i = 1; i < m.size(); i++) {
            key(DOWN);
        }
        key(FIRE);
        await("quit", 2000, () -> destroyed(midlet));

        start("GameMidlet");
        c = (GameScreen) current();
        await("loading done", 6000, () -> c.loadProgress == 0);
        // Any key leaves the splash once loading is done. '7' is used here.
        key('7');
        menu();
        key(FIRE);
        // With a save present, the first menu entry leads to state 23, offering Load game or New
        // game.
        await("saved game offered", 3000, () -> c.stateId == 23);
        assertEquals("Load game", c.optionBuffers[0].toString());
        assertEquals("New game", c.optionBuffers[1].toString());
        key(DOWN);
        // New game first shows a warning, state 29. Its first option, Back, returns to the offer,
        // where FIRE loads the save.
        hold(FIRE, "new game warning", () -> c.stateId == 29);
        assertEquals("Back", c.optionBuffers[0].toString());
        hold(FIRE, "offered again", () -> c.stateId == 23);
        hold(FIRE, "restored", () -> c.stateId == 28);
        assertEquals("Garden", status());
        // optionCounts[5] at 1 and Key in the inventory show the state saved in e_ is restored.
        assertEquals(1, c.optionCounts[5]);
        assertEquals("Key", c.inventoryTexts[0].toString());
    }
}
