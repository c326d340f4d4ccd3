/*
 * Drives the world map and the loadout screen through the shared Game helpers, checking what the
 * screen and game state show after each step. It covers the markers open at first, a world that
 * refuses entry, tanks paid from a budget raised by a typed code, and the health each shot costs
 * tank B.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.Test;

import testkit.Midp.Screen;

/** Job 4: the world map's markers, a locked world, and the loadout paid from the budget. */
public class MapTest {

    @Test
    public void markersAndLoadout() {
        Game.startToTitle();
        Game.fire(4);
        Game.fire(15);
        assertTrue(Game.frame().has("World 1"));
        key(Game.RIGHT);
        // One RIGHT goes from index 0 straight to index 6.
        assertEquals("only worlds 1 and 7 are out at first", 6, Game.viewInt("selectedIndex"));
        Screen seven = Game.frame();
        assertTrue(seven.all(), seven.has("World 7") && seven.has("Needs other worlds"));
        Game.fire(17);
        Game.fire(18);
        assertTrue(Game.frame().has("This world stays"));
        Game.fire(15);
        key(Game.LEFT);
        assertEquals(0, Game.viewInt("selectedIndex"));

        Game.fire(17);
        command("OK");
        Game.awaitState(19, 1000);
        Screen loadout = Game.frame();
        assertTrue(loadout.all(), loadout.has("On foot") && loadout.has("Tank B") && loadout.has("Budget: 0"));
        key(Game.DOWN);
        Game.fire(20);
        // The budget is 0 while tank A costs 30; typing 6669# then raises it to 100.
        assertTrue(Game.frame().has("Tank A costs 30. "));
        Game.fire(19);
        type("6669#");
        assertTrue(Game.frame().has("Budget: 100"));
        Game.fire(33);
        assertTrue("in tank A", Game.hero().isTargeting() && Game.hero().getTarget().group == 0);
        // Tank A's 30 leaves 100 − 30 = 70.
        assertEquals(70, BoardState.getBudget());

        command("Pause");
        command("Quit");
        Game.awaitState(4, 3000);
        Game.play(0, 2);
        assertTrue("in tank B", Game.hero().isTargeting() && Game.hero().getTarget().group == 1);
        // 70 falls to 10, so tank B costs 60.
        assertEquals(10, BoardState.getBudget());
        assertTrue(Game.frame().has("Mission"));

        Tank tank = Game.hero().getTarget();
        // Turned to fire down and right into the open room, so the shell bursts far from the tank.
        Game.hold(Game.RIGHT, () -> PlayTest.tank("heading") > 180 && PlayTest.tank("heading") < 225);
        int health = PlayTest.tank("health");
        // The tank starts with 7 shots, and fire is held until at least one is gone.
        Game.hold(Game.FIRE, () -> tank.getShotsLeft() < 7);
        // Two shots fired, for example, must take 18 health.
        assertEquals("tank B's weapon costs it 9 health a shot", 9 * (7 - tank.getShotsLeft()), health - PlayTest.tank("health"));
    }
}
