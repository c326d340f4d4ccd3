import static org.junit.Assert.*;
import static testkit.Midp.*;

import java.util.Arrays;

/** Drives the TankRacer canvas through its menus and tracks with the phone's keys. */
abstract class Play {

    /**
     * The phone's key codes for the arrows, FIRE and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static RaceScreen c;

    static RaceScreen boot() {
        start("TankRacer");
        c = (RaceScreen) current();
        awaitState(90, 20000);
        return c;
    }

    static int state() {
        return get(c, "state");
    }

    static void awaitState(int state, long ms) {
        // The message carries the current state, so a timeout shows where the game stopped.
        await("state " + state + " (now " + state() + ")", ms, () -> state() == state);
    }

    /** Waits until the game has taken the keys pressed so far (it reads them once a frame). */
    static void handled() {
        // Every queued key has been taken once queueHead meets queueTail.
        await("keys handled", 2000, () -> (int) get(c, "queueHead") == (int) get(c, "queueTail"));
    }

    /** A key that moves the game to another state, then waits for it. */
    static void go(int code, int state) {
        key(code);
        awaitState(state, 3000);
    }

    static String[] items() {
        return get(c, "itemLabels");
    }

    /** Moves the menu marker to the item and selects it with FIRE. */
    static void choose(String label) {
        int i = Arrays.asList(items()).indexOf(label);
        assertTrue(label + " in " + Arrays.toString(items()), i >= 0);
        // Waiting first means no queued key can move the marker after selectedIndex is read.
        handled();
        for (int n = 0; (int) get(c, "selectedIndex") != i; n++) {
            // The bound of 20 steps makes an item the marker never reaches fail the test instead
            // of hanging it.
            assertTrue("marker reaches " + label, n < 20);
            key(DOWN);
            handled();
        }
        key(FIRE);
        handled();
    }

    /** From the track card through the flyover and the countdown to the start. */
    static Kart toStart() {
        // State 2 is the track card, 3 the flyover, and 1 the race once it has started.
        awaitState(2, 5000);
        go(FIRE, 3);
        awaitState(1, 15000);
        return c.player;
    }

    /** Pause menu, a cheat code typed there, then Continue. */
    static void cheat(String code) {
        go(SOFT2, 90);
        type(code);
        choose("Continue");
    }

    /** The race's result, its points counted up, then the cup standings. */
    static void toStandings() {
        awaitState(21, 6000);
        go(FIRE, 22);
        key(FIRE);
        awaitState(23, 3000);
    }

    /**
     * The direction key currently held down, carried from one steer call to the next.
     */
    private static int held;

    /** One step of a player's steering: towards the middle of the next checkpoint line, or of the one after it once close. */
    static void steer(Kart p) {
        // Wraps from the last checkpoint back to 0.
        int n = (p.segmentIndex + 1) % Kart.trackLength;
        int tx = (RaceScreen.cpX1[n] + RaceScreen.cpX2[n]) / 2, ty = (RaceScreen.cpY1[n] + RaceScreen.cpY2[n]) / 2;
        // Within 800 (x plus y distance) it aims at the line after this one, so it turns in early.
        if (Math.abs(tx - p.posX) + Math.abs(ty - p.posY) < 800) {
            n = (n + 1) % Kart.trackLength;
            tx = (RaceScreen.cpX1[n] + RaceScreen.cpX2[n]) / 2;
            ty = (RaceScreen.cpY1[n] + RaceScreen.cpY2[n]) / 2;
        }
        // Heading in 16 steps of 22.5 degrees, clockwise from up (smaller y). A target straight to
        // the right gives atan2(dx, 0) = pi/2, and / (pi/8) gives 4.
        int want = (int) Math.round(Math.atan2(tx - p.posX, p.posY - ty) / (Math.PI / 8)) & 15;
        // Shortest turn, from -8 to 7. For want 1 and angle 15: (1 - 15 + 24) % 16 - 8 = 2, so
        // RIGHT.
        int turn = (want - p.angle + 24) % 16 - 8;
        int code = turn > 0 ? RIGHT : turn < 0 ? LEFT : 0;
        // Only a change of direction is sent, so a key stays held across steps.
        if (code != held) {
            if (held != 0) {
                release(held);
            }
            if (code != 0) {
                press(code);
            }
            held = code;
        }
        sleep(30);
    }

    static void letGo() {
        if (held != 0) {
            release(held);
        }
        held = 0;
    }
}
