import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

/** Steps the THAW tests share: the engine's state, the way into a level, a rider who runs it. */
final class Thaw {
    static final int FIRE = -5, SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static GameScreen top() {
        return (GameScreen) Engine.root.handler.listener;
    }

    static Engine world() {
        return Engine.mainScreen.world;
    }

    static Engine hero() {
        return world().hero;
    }

    /** The hero's x and y in pixels. */
    static int x() {
        // Positions carry 8 fraction bits: posX 25600 is 100 px.
        return hero().posX >> 8;
    }

    static int y() {
        return hero().posY >> 8;
    }

    static GameScreen awaitScreen(final int phase, long ms) {
        // A matching type alone is not enough; the screen must have a parent too.
        await("screen " + phase, ms, () -> top().screenType == phase && top().hasParent());
        return top();
    }

    /** Waits till the game's own clock (the hero's time) has run ms: a busy machine runs it slow. */
    static void gameTime(int ms) {
        int t = hero().time;
        // The timeout is five times the game time, so a machine at a fifth of full speed still
        // passes.
        await(ms + " ms of the game's time", 5 * ms, () -> hero().time >= t + ms);
    }

    static boolean popup() {
        return top().goalSprite.visible;
    }

    /** From the main menu: Play, the rider by its digit, the level in the form; waits for its intro. */
    static GameScreen play(int rider, int level) {
        key('1');
        key(FIRE);
        awaitScreen(7, 2000);
        // Rider 2 sends the code of '3'.
        key('1' + rider);
        key(FIRE);
        await("level form", 2000, () -> current() instanceof Form);
        Form f = (Form) current();
        ((ChoiceGroup) f.get(0)).setSelectedIndex(level - 1, true);
        command("OK");
        await("level loaded", 5000, () -> top().screenMode == 7 && top().camera != null && popup());
        assertTrue(paint().has("Level " + level + ": "));
        return top();
    }

    static ChunkRef popupText() {
        return ((Widget) top().goalSprite.firstChild.next).tileMap;
    }

    /** FIRE on the popup: it goes, or the next one comes. */
    static void dismiss() {
        ChunkRef shown = popupText();
        key(FIRE);
        // Done when the popup hides or its text object is replaced by another.
        await("popup gone: " + Engine.str(shown), 1000, () -> !popup() || popupText() != shown);
    }

    /** Takes away the popups till the hero runs right on the ground. */
    static void running() {
        long end = System.currentTimeMillis() + 4000;
        // Runs until state 0, with no vertical speed and a positive horizontal one.
        for (Engine h = hero(); h.state != 0 || h.velY != 0 || h.velX <= 0; sleep(20)) {
            if (popup()) {
                dismiss();
            } else if (h.state == 8 || h.velX == 0) {
                press(RIGHT);
            }
            assertTrue("not running", System.currentTimeMillis() < end);
        }
    }

    /**
     * Holds RIGHT until the hero reaches x (or a popup comes), jumping on the ground in each
     * window of 25 px that begins at one of the given x, and doing a trick early in a jump when
     * asked. Once a tick it reads the hero and sends its keys while the game's loop waits on its
     * lock, so they act on the tick it read: a busy machine can't make him jump late. A jump
     * missed all the same (a bump, a fall) brings him back before the window for another. He has
     * 20 s of the game's time.
     */
    static void runTo(int to, boolean tricks, int... jumps) {
        press(RIGHT);
        // The deadline is in game time, so a slow machine does not fail here.
        int end = hero().time + 20000;
        Timer clock = Engine.root.handler.timer;
        while (x() < to && !popup()) {
            int tick;
            synchronized (Engine.lock) {
                // The tick is read under the lock, so the wait below ends only on a later tick.
                tick = clock.time;
                Engine h = hero();
                boolean window = false;
                for (int j : jumps) {
                    // The window is half open: a jump at 100 covers x 100 to 124.
                    window |= x() >= j && x() < j + 25;
                }
                if (h.state == 8 || h.state == 0 && h.velX <= 0) {
                    press(RIGHT);
                }
                if (window && (h.state < 2 || h.state == 8)) {
                    key(UP);
                } else if (tricks && h.state == 2 && h.action == 0 && h.velY > Engine.JUMP / 2) {
                    key(UP);
                }
            }
            assertTrue("hero stuck at " + x(), hero().time < end);
            await("a tick", 2000, () -> clock.time != tick);
        }
        // Released whether the loop ends at x or at a popup.
        release(RIGHT);
    }
}
