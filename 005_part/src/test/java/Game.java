import static testkit.Midp.*;

import java.util.function.BooleanSupplier;

import testkit.Midp.Screen;

/** Shared steps for the tests of Main: its states, whole frames, walking and getting into a level. */
final class Game {

    /**
     * Key codes the tests send with key(), press() and release(): the arrows and FIRE as negative
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private Game() {
    }

    static int state() {
        return GameController.getState();
    }

    static void awaitState(int s, long ms) {
        await("state " + s + " (now " + state() + ")", ms, () -> state() == s);
    }

    /** Presses FIRE and waits for the state it leads to. */
    static void fire(int next) {
        key(FIRE);
        awaitState(next, 4000);
    }

    /** Paints a whole frame: on its own the game redraws only what changed since the last paint. */
    static Screen frame() {
        // The redraw request and the paint run under the MIDlet's lock, so other code that locks
        // the MIDlet cannot run between them.
        synchronized (midlet()) {
            GameController.requestRedraw(true);
            return paint();
        }
    }

    /** Starts the MIDlet and waits past the splash for the title (state 1). */
    static void startToTitle() {
        start("Main");
        awaitState(1, 15000);
    }

    /**
     * Starts again after an exit. Statics outlive the MIDlet in one JVM, so the saved ones are
     * scrambled first: what the test then finds came back from the record store.
     */
    static void restart() {
        set(BoardState.class, "budget", 12345);
        set(BoardState.class, "unlockMask", (byte) 0x7F);
        set(BoardState.class, "bonus", 1);
        startToTitle();
    }

    /** Holds a key until the condition holds (the hero and the tank read keys as held). */
    static void hold(int key, BooleanSupplier until) {
        press(key);
        try {
            await("condition while holding " + key, 8000, until);
        } finally {
            release(key);
        }
        // Gives the game a moment after the release before the next step reads its state.
        sleep(100);
    }

    /** The game's view (Listener), which keeps the map and loadout cursors. */
    static Listener view() {
        return get(BoardState.class, "screen");
    }

    static int viewInt(String field) {
        return (Integer) get(view(), field);
    }

    static ActionQueue hero() {
        return BoardState.player;
    }

    /** From the title, the menu or the map, opens world w on the map and plays it with loadout row l (0 on foot). */
    static void play(int w, int l) {
        if (state() == 1) {
            fire(4);
        }
        if (state() == 4) {
            // Menu entry 0 is Play, which leads to the map.
            GameController.setSelectedIndex(0);
            key(FIRE);
        }
        awaitState(15, 3000);
        await("world " + w, 3000, () -> {
            if (viewInt("selectedIndex") == w) {
                return true;
            }
            // The map wraps: RIGHT from world 1 lands on world 7 (index 6), and LEFT steps back.
            // Each try moves once, then looks again.
            key(w == 6 ? RIGHT : LEFT);
            return false;
        });
        // 17 is the world's screen, and 19 the loadout list.
        fire(17);
        fire(19);
        // Loadout rows: 0 on foot, 1 tank A, 2 tank B.
        while (viewInt("listCursor") != l) {
            key(DOWN);
        }
        fire(33);
    }
}
