/*
 * Plays the tower demo through the host: the menu, one level up to the boss, soft-key pause and
 * quit, losing every life, settings, instructions and exit. The tests run in name order on one
 * MIDlet and read the single GameCanvas's private fields by name. Movement holds a key until a
 * field shows the goal, and startGame and climb are the openings the play tests share.
 */
package game.ui;

import static org.junit.Assert.*;
import static testkit.Midp.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tower demo from its start: menu, one level played through, soft keys, settings, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TowerTest {

    static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5;
    static MIDlet midlet;
    static GameCanvas game;

    @BeforeClass
    public static void startIt() {
        midlet = start("game.ui.TowerMidlet");
        game = TowerMidlet.gameCanvas;
    }

    static int the(String field) {
        return get(game, field);
    }

    /**
     * Fires SELECT_COMMAND as the list itself would, then waits for the event queue.
     */
    static void select(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
        sync();
    }

    /**
     * Release is in finally, so a timed-out wait leaves no key held for the next test.
     */
    static void hold(int key, String what, BooleanSupplier until) {
        press(key);
        try {
            await(what, 5000, until);
        } finally {
            release(key);
        }
    }

    static void awaitMenu() {
        await("the main menu", 10000, () -> current() instanceof List && "Tower - Demo".equals(current().getTitle()));
    }

    static void startGame() {
        select(0);
        assertSame(game, current());
        // State 7 is the rocket bringing the player; play is state 1, starting from depth 8 and
        // heading 10.
        assertEquals("the rocket brings the player", 7, the("state"));
        await("play after the rocket", 6000, () -> the("state") == 1);
        assertEquals(8, the("depth"));
        assertEquals(10, the("heading"));
    }

    /** From the start: the lift up to the first ledge, then the door to the top ledge. */
    static void climb() {
        hold(RIGHT, "onto the lift", () -> the("heading") >= 40);
        assertEquals("stands on the lift", 8, the("depth"));
        key(UP);
        await("the lift rises", 3000, () -> the("depth") == 48);
        hold(RIGHT, "off the lift, to the door", () -> the("heading") >= 65);
        assertEquals("stands on the first ledge", 48, the("depth"));
        key('2');
        // The player has landed on the top ledge when depth is 88, climbPhase is -1 and falling is
        // false.
        await("through the door", 5000, () -> the("depth") == 88 && the("climbPhase") == -1 && !(boolean) get(game, "falling"));
        assertEquals(187, the("heading"));
    }

    @Test
    public void a_splashThenTheMenu() {
        assertTrue(current() instanceof MenuCanvas);
        awaitMenu();
        assertEquals(4, ((List) current()).size());
        assertEquals("Start Game", ((List) current()).getString(0));
    }

    @Test
    public void b_playKnockBackWaterAndTheBoss() {
        startGame();
        climb();
        key(FIRE);
        // aliens[i][3] turns -1 when alien i is killed.
        await("the shot kills the red ball", 2000, () -> game.aliens[0][3] == -1);
        hold(RIGHT, "into the second ball", () -> the("hitPhase") != -1);
        // Hit by the second alien, the player is knocked below depth 88 and then into the water,
        // state 2.
        await("knocked back and down", 2000, () -> the("depth") < 88 && the("hitPhase") > 0);
        await("into the water", 5000, () -> the("state") == 2);
        assertTrue(paint().has("Oops!"));
        await("a life lost, back at the start", 3000, () -> the("state") == 1);
        assertEquals(2, the("lives"));
        // Losing a life brings the first alien back.
        assertEquals(0, game.aliens[0][3]);

        climb();
        key('5');
        await("first ball", 2000, () -> game.aliens[0][3] == -1);
        // The second 5 waits until shotAngle is at or past ±40, when the first shot is spent.
        await("the shot is spent", 2000, () -> the("shotAngle") <= -40 || the("shotAngle") >= 40);
        key('5');
        await("second ball", 2000, () -> game.aliens[1][3] == -1);
        hold(RIGHT, "in range of the boss", () -> the("heading") >= 212);
        key(FIRE);
        await("the boss dies and the rocket comes", 3000, () -> game.aliens[2][3] == -1 && the("state") == 8);
        // The boss, aliens[2], dies and state 8 follows; state 4 then shows Level Completed before
        // the menu returns.
        await("level completed", 8000, () -> the("state") == 4 && the("pauseTicks") > 0);
        assertTrue(paint().has("Level Completed!"));
        awaitMenu();
    }

    @Test
    public void c_softKeysPauseAndQuit() {
        startGame();
        // -6 pauses (state 6) and resumes; -7 asks and a second -7 cancels, while -7 followed by
        // -6 confirms and leaves.
        key(-6);
        assertTrue(paint().has("Pause"));
        assertEquals(6, the("state"));
        key(-6);
        assertEquals(1, the("state"));
        key(-7);
        assertTrue(paint().has("Are you sure?"));
        key(-7);
        assertEquals(1, the("state"));
        key(-7);
        key(-6);
        awaitMenu();
    }

    @Test
    public void d_turnThenRunIntoTheWaterUntilGameOver() {
        startGame();
        for (int life = 3; life > 0; life--) {
            // A fresh local that the lambda can capture.
            int lives = life;
            // LEFT first turns the player to facing 1, then walks off the ledge; on the last life,
            // state 3 ends the wait.
            hold(LEFT, "a turn, then off the ledge", () -> (boolean) get(game, "falling"));
            assertEquals(1, the("facing"));
            await("lose a life", 5000, () -> the("lives") == lives - 1 || the("state") == 3);
            if (life > 1) {
                await("play again", 3000, () -> the("state") == 1);
                // Facing right again, so the next LEFT turns first.
                hold(RIGHT, "turned back", () -> the("facing") == 0);
            }
        }
        assertTrue(paint().has("Game Over"));
        awaitMenu();
    }

    @Test
    public void e_settingsAfterAGame() {
        // The second menu item lists Vibration and Sounds with their values; in each, option 1
        // turns it off and returns to that list, and item 2 there goes back to the menu.
        select(1);
        List settings = (List) current();
        assertEquals("Vibration on", settings.getString(0));
        select(0);
        assertEquals("Vibration", current().getTitle());
        select(1);
        assertEquals("Vibration off", ((List) current()).getString(0));
        select(1);
        assertEquals("Sounds", current().getTitle());
        select(1);
        assertEquals("Sounds off", ((List) current()).getString(1));
        select(2);
        awaitMenu();
    }

    @Test
    public void f_instructionsAndExit() {
        select(2);
        assertTrue(current() instanceof Form);
        assertEquals("Instructions", current().getTitle());
        command("Back");
        awaitMenu();
        // The fourth item ends the MIDlet at once.
        select(3);
        assertTrue(destroyed(midlet));
    }
}
