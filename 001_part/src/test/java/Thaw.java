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
        return Engine.mainScreen.engine2;
    }

    static Engine hero() {
        return world().hero;
    }

    /** The hero's x and y in pixels. */
    static int x() {
        return hero().posX >> 8;
    }

    static int y() {
        return hero().posY >> 8;
    }

    static GameScreen awaitScreen(final int phase, long ms) {
        await("screen " + phase, ms, () -> top().phase2 == phase && top().hasParent());
        return top();
    }

    static boolean popup() {
        return top().goalSprite.visible;
    }

    /** From the main menu: Play, the rider by its digit, the level in the form; waits for its intro. */
    static GameScreen play(int rider, int level) {
        key('1');
        key(FIRE);
        awaitScreen(7, 2000);
        key('1' + rider);
        key(FIRE);
        await("level form", 2000, () -> current() instanceof Form);
        Form f = (Form) current();
        ((ChoiceGroup) f.get(0)).setSelectedIndex(level - 1, true);
        command("OK");
        await("level loaded", 5000, () -> top().mode2 == 7 && top().camera != null && popup());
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
        await("popup gone: " + Engine.str(shown), 1000, () -> !popup() || popupText() != shown);
    }

    /** Takes away the popups till the hero runs right on the ground. */
    static void running() {
        long end = System.currentTimeMillis() + 4000;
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
     * Holds RIGHT until the hero reaches x (or a popup comes), jumping at each of the given x in
     * turn and doing a trick in the air when asked.
     */
    static void runTo(int to, boolean tricks, int... jumps) {
        press(RIGHT);
        int j = 0;
        long end = System.currentTimeMillis() + 20000;
        while (x() < to && !popup()) {
            Engine h = hero();
            if (h.state == 8 || h.state == 0 && h.velX == 0) {
                press(RIGHT);
            }
            if (j < jumps.length && x() >= jumps[j] && (h.state == 0 || h.state == 1)) {
                key(UP);
                j++;
            } else if (tricks && h.state == 2 && h.action == 0 && h.velY > 0) {
                key(UP);
            }
            assertTrue("hero stuck at " + x(), System.currentTimeMillis() < end);
            sleep(15);
        }
        release(RIGHT);
    }
}
