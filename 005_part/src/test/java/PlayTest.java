/*
 * Plays world 0 on foot. Walking right picks up the item and stops on a message (state 38), and
 * holding FIRE adds a unit. The Use command at column 9 and then at row 3 clears the board and
 * removes the laser, and Use at tile 13 ends the world with a budget of 1. The world is then
 * played again: the hero boards a tank, drives, turns and fires it, and leaves.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.Test;

/** Job 5: on foot walk, pick up, shoot, work both switches and leave by the exit; then drive a tank. */
public class PlayTest {

    /**
     * Reads an int field of the hero's current target, which is the tank while it is boarded.
     */
    static int tank(String field) {
        return (Integer) get(Game.hero().getTarget(), field);
    }

    @Test
    public void onFootToTheExitThenInATank() {
        Game.startToTitle();
        Game.play(0, 0);
        Game.hold(Game.RIGHT, () -> Game.state() == 38);
        assertEquals("the item on the way", 1, BoardState.getItems());
        assertTrue(Game.frame().has("The exit switch is at"));
        Game.fire(33);
        sleep(100);
        int units = Unit.getCount();
        // The unit count is taken first so that holding FIRE stops as soon as a new unit exists.
        Game.hold(Game.FIRE, () -> Unit.getCount() > units);

        Game.hold(Game.RIGHT, () -> BoardState.getSelCol() == 9);
        command("Use");
        Game.awaitState(38, 1000);
        assertTrue(BoardState.isCleared());
        key(Game.FIRE);
        Game.hold(Game.DOWN, () -> BoardState.getSelRow() == 3);
        command("Use");
        Game.awaitState(38, 1000);
        assertTrue(Game.frame().has("Lasers of colour B are "));
        assertEquals("the laser is gone", 0, BoardState.getEntryCount());
        key(Game.FIRE);
        Game.hold(Game.RIGHT, () -> Game.hero().getTileX() >= 13);
        command("Use");
        // Use at the exit passes through state 36 and reaches state 23 within four seconds, where
        // the world-done text is shown.
        Game.awaitState(36, 1000);
        Game.awaitState(23, 4000);
        assertTrue(Game.frame().has("World done: 1 items "));
        assertEquals(1, BoardState.getBudget());

        key(Game.FIRE);
        Game.play(0, 0);
        Game.hold(Game.DOWN, () -> Game.hero().getTileY() >= 3);
        // Holds RIGHT until a pending tank exists and the hero is within 768 of it, so that Use
        // can board it.
        Game.hold(Game.RIGHT, () -> {
            Tank near = get(BoardState.class, "pending");
            return near != null && Game.hero().inRangeOf(near, 768);
        });
        command("Use");
        assertTrue(Game.hero().isTargeting());
        assertEquals("boarding names the tank", "Tank A", BoardState.getRecentMessage());
        assertEquals("Leave", commands().get(0).getLabel());
        // Each hold waits for a change that can be measured: speed above zero, a new heading, then
        // a new unit.
        Game.hold(Game.UP, () -> tank("speed") > 0);
        int heading = tank("heading");
        Game.hold(Game.LEFT, () -> tank("heading") != heading);
        int shells = Unit.getCount();
        Game.hold(Game.FIRE, () -> Unit.getCount() > shells);
        command("Leave");
        assertTrue(Game.hero().isActive());
        assertEquals("Use", commands().get(0).getLabel());
    }
}
