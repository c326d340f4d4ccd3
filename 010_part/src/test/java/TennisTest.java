/*
 * Runs the tennis MIDlet, started once for the whole class, through tests taken in name order.
 * Each test continues the match state the previous one left: c serves faults, d wins a set, e
 * loses the run and enters a name, and f restarts. The the and table helpers read TennisGame's
 * fields by name, and tap holds a key long enough for the game's poll to see it. TennisDiveTest
 * calls the same helpers after its own start.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tennis game from its start: loading, title, menu, a match, the high score and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TennisTest {

    static MIDlet midlet;
    static TennisGame world;

    @BeforeClass
    public static void startIt() {
        midlet = start("TNS");
        world = ((TNS) midlet).world;
    }

    /**
     * Reads a named int field of TennisGame; table reads an int array field the same way, and its
     * entries can be written directly.
     */
    static int the(String field) {
        return get(TennisGame.class, field);
    }

    static int[] table(String field) {
        return get(TennisGame.class, field);
    }

    static void awaitTitle() {
        // state 0 with exactly the Exit and Menu commands is taken as the title. The wait allows
        // for the loading time.
        await("the title", 20000, () -> current() == world && the("state") == 0 && labels().equals("Exit Menu"));
    }

    /** The labels of the shown screen's commands, sorted. */
    static String labels() {
        // The set sorts the labels and drops duplicates, so the order in which commands were added
        // does not matter.
        java.util.TreeSet<String> s = new java.util.TreeSet<>();
        for (javax.microedition.lcdui.Command c : commands()) {
            s.add(c.getLabel());
        }
        return String.join(" ", s);
    }

    static void select(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        // Setting the selection does not fire the list's select action, so the test delivers
        // SELECT_COMMAND itself.
        display().commandAction(List.SELECT_COMMAND, list);
        sync();
    }

    static String text(Form form) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // Every item of the form is cast to StringItem, so this is only used on forms that
            // show text.
            s.append(((StringItem) form.get(i)).getText());
        }
        return s.toString();
    }

    /** A key held as long as a player holds it, so that the 100 ms game poll sees it. */
    static void tap(int code) {
        press(code);
        // 250 ms is more than two 100 ms polls.
        sleep(250);
        release(code);
    }

    /** From the title, any key starts a match; waits for the first serve. */
    static void startMatch() {
        tap('5');
        // state 50 with playerPhase 5 is a serve waiting for the player.
        await("the serve", 15000, () -> the("state") == 50 && the("playerPhase") == 5);
        assertEquals("Back Smash", labels());
    }

    /** A serve released at once is weak: a fault. */
    static void weakServe() {
        serveWeak();
        await("the fault", 10000, () -> the("playerPhase") == 4 && the("messageId") < 40);
    }

    static void serveWeak() {
        // The key is held only until the power meter appears, and released at once; the tap after
        // 250 ms then plays the serve at low power.
        press('5');
        await("the power meter", 5000, () -> the("playerPhase") == 6);
        release('5');
        sleep(250);
        tap('5');
    }

    @Test
    public void a_loadingThenTheTitleWithItsHighscore() {
        // A negative state means loading is still under way.
        assertTrue(the("state") < 0);
        awaitTitle();
        assertEquals(0, world.highScore);
    }

    @Test
    public void b_menuListAndItsForms() {
        command("Menu");
        assertTrue(current() instanceof List);
        assertEquals(3, ((List) current()).size());
        select(0);
        assertEquals("Highscores", current().getTitle());
        assertEquals("No scores yet.", text((Form) current()));
        command("Back");
        select(1);
        assertEquals("Instructions", current().getTitle());
        command("Back");
        select(2);
        assertTrue(text((Form) current()).contains("Language: en"));
        command("Back");
        // The first Back leaves the form for the list, and the second leaves the list for the
        // game.
        command("Back");
        assertSame(world, current());
        assertFalse(world.paused);
    }

    @Test
    public void c_serveFaultsAndDoubleFault() {
        startMatch();
        // The player can move left before serving.
        int x = table("posX")[0];
        press('4');
        await("moves before the serve", 2000, () -> table("posX")[0] < x);
        release('4');
        weakServe();
        // message 19 follows the first fault, and 20 the second.
        assertEquals(19, the("messageId"));
        await("serve again", 4000, () -> the("playerPhase") == 5);
        weakServe();
        assertEquals("double fault", 20, the("messageId"));
        await("the point to the opponent", 4000, () -> the("playerPhase") == 5);
        // The double fault gives the opponent, at index 1, the point.
        assertArrayEquals(new int[] {0, 1}, table("points"));
    }

    @Test
    public void d_rallySmashDashAndTheNextSet() {
        // one point from the set: 40-15 and a game won
        table("points")[0] = 3;
        // With one set already won, winning this set makes setsWon 2.
        table("setsWon")[0] = 1;
        tap('5');
        await("the power meter", 5000, () -> the("playerPhase") == 6);
        await("full power", 5000, () -> the("power") >= 16);
        tap('5');
        await("the serve is in play", 3000, () -> the("state") == 100);
        await("after the serve's follow-through", 2000, () -> table("actionState")[0] <= 1);
        command("Smash");
        // The super shot is charged as -34 in staminaUsed.
        await("a super shot costs 34 stamina", 2000, () -> table("staminaUsed")[0] == -34);
        press('4');
        release('4');
        press('4');
        // The second press of '4' must come soon after the first, so it follows the release at
        // once.
        assertEquals("a double tap dashes", 1, ((int[]) get(TennisGame.class, "spinFlag"))[0]);
        release('4');
        set(TennisGame.class, "missedReturn", true);
        await("the set is won", 20000, () -> the("state") == 200);
        assertEquals(2, table("setsWon")[0]);
        // After the set, points go back to 0-0 and play waits at the serve of set 2.
        await("the next set's opponent", 20000, () -> the("setNumber") == 2 && the("state") == 50 && the("playerPhase") == 5);
        assertArrayEquals(new int[] {0, 0}, table("points"));
    }

    @Test
    public void e_losingASetEndsTheRunAndAskForAName() {
        // The score for the run is set to 1200, and the opponent is put one point from the set, so
        // a double fault ends the run.
        TennisGame.scores[1] = 1200;
        table("points")[1] = 3;
        table("setsWon")[1] = 1;
        weakServe();
        await("serve again", 4000, () -> the("playerPhase") == 5);
        serveWeak();
        await("the name form at the end of the run", 30000, () -> current() instanceof Form);
        Form form = (Form) current();
        assertEquals("New highscore", form.getTitle());
        command("OK");
        // OK with an empty name leaves the form on screen.
        assertSame("an empty name keeps the form", form, current());
        ((TextField) form.get(1)).setString("ACE");
        command("OK");
        await("the table", 5000, () -> "Highscores".equals(current().getTitle()));
        assertEquals("1. ACE 1200\n", text((Form) current()));
        command("Back");
        command("Back");
        assertEquals(1200, world.highScore);
        awaitTitle();
    }

    @Test
    public void f_theHighscoreAfterARestartAndExit() {
        command("Exit");
        await("MIDlet destroyed", 2000, () -> destroyed(midlet));
        set(BaseMidlet.class, "instance", null);
        midlet = start("TNS");
        world = ((TNS) midlet).world;
        awaitTitle();
        // 1200 can only come from the stored table, because the world is new.
        assertEquals(1200, world.highScore);
        command("Exit");
        await("MIDlet destroyed", 2000, () -> destroyed(midlet));
    }
}
