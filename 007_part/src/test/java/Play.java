import static org.junit.Assert.*;
import static testkit.Midp.*;

import java.lang.management.ManagementFactory;

import javax.microedition.lcdui.TextBox;

/** Drives HeroSyncMidlet as a player: each key waits until the game's thread waits for one. */
class Play {

    /**
     * Negative host key codes, as the testkit's key() takes them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static HeroSyncMidlet midlet;
    static GameCanvas canvas;

    /** Starts the MIDlet and leaves it on the main menu after the intro. */
    static void begin() {
        // -1 lets the very first wait count, since waited() is never below 0.
        mark = -1;
        midlet = (HeroSyncMidlet) start("HeroSyncMidlet");
        await("game", 5000, () -> midlet.engine != null);
        canvas = midlet.engine;
        act(FIRE);
        await("main menu", 5000, () -> canvas.phase == 3 && waits("waitKey", "runMenu"));
    }

    /**
     * The thread whose stack runs through GameCanvas.run; null before it starts or after it ends.
     */
    static Thread game() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        return null;
    }

    /** How often the game's thread has waited or slept so far. */
    static long waited() {
        Thread t = game();
        // The MXBean's waited count rises each time the thread enters a wait or sleep.
        return t == null ? 0 : ManagementFactory.getThreadMXBean().getThreadInfo(t.getId()).getWaitedCount();
    }

    /** The waits before the last key or command: a wait counts only if it began after that. */
    static long mark = -1;

    static void push(int code) {
        // The count is read before the key goes in, so the wait that takes this key does not pass
        // as the next one.
        mark = waited();
        key(code);
    }

    static void push(String label) {
        mark = waited();
        command(label);
    }

    /** True while the game's thread waits in the method, called from caller (or one level further up). */
    static boolean waits(String method, String caller) {
        Thread t = game();
        // A count still at the mark means the thread has not woken and waited again since the last
        // key.
        if (t == null || t.getState() != Thread.State.WAITING || waited() <= mark) {
            return false;
        }
        StackTraceElement[] s = t.getStackTrace();
        // Only the top frames are checked, where waitKey or waitForCommand sits under the wait
        // itself.
        for (int i = 0; i < 4 && i < s.length; i++) {
            if (s[i].getMethodName().equals(method)) {
                return caller == null || s[i + 1].getMethodName().equals(caller) || s[i + 2].getMethodName().equals(caller);
            }
        }
        return false;
    }

    static boolean rolling() {
        Thread t = game();
        if (t != null) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getMethodName().equals("rollD20")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until the game waits for a key (in caller), pressing FIRE to stop any d20 on the way. */
    static void awaitKeyWait(String caller, long ms) {
        await("a key awaited in " + caller, ms, () -> {
            if (rolling()) {
                // push, not act: a rolling d20 keeps the thread out of waitKey until FIRE stops
                // it.
                push(FIRE);
            }
            return waits("waitKey", caller);
        });
    }

    /** Presses a key once the game waits for one. */
    static void act(int code) {
        // Waiting first keeps a key from arriving while the game is busy and going unseen.
        await("a key awaited", 10000, () -> waits("waitKey", null));
        push(code);
    }

    static void acts(int... codes) {
        for (int c : codes) {
            act(c);
        }
    }

    /** Fires a canvas command once the game waits for a key. */
    static void cmd(String label) {
        await("a key awaited", 10000, () -> waits("waitKey", null));
        push(label);
    }

    /** Fires a command of the MIDlet's own screens once the game waits for it. */
    static void answer(String label) {
        await("a command awaited", 10000, () -> waits("waitForCommand", null));
        push(label);
    }

    /** The game's letter codes of a name. */
    static byte[] codes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            // Narrowed to byte so the codes compare directly with the hero's stored name row.
            b[i] = (byte) canvas.charToCode(s.charAt(i));
        }
        return b;
    }

    /** New hero from the main menu's first entry: male, the one type, the name, the sheet; ends in scene 0. */
    static void newHero(String name) {
        // The first FIRE opens the menu's first entry; the next two take the first gender and the
        // one type.
        acts(FIRE, FIRE, FIRE);
        await("name box", 5000, () -> current() instanceof TextBox && waits("waitForCommand", null));
        ((TextBox) current()).setString(name);
        push("OK");
        awaitKeyWait("runMenu", 5000);
        act(FIRE);
        awaitKeyWait("selectEntry", 5000);
        assertEquals(0, canvas.sceneId);
    }

    /** From scene 0: the first FIRE brings the option into view, the second takes it to the crossroads. */
    static void toCrossroads() {
        acts(FIRE, FIRE);
        awaitKeyWait("selectEntry", 5000);
        assertEquals(1, canvas.sceneId);
    }

    /** The painted screen's pixels. */
    static int[] pixels() {
        Screen s = paint();
        int w = s.image.getWidth(), h = s.image.getHeight();
        int[] p = new int[w * h];
        // Scan length w gives a row-major array: the pixel (x, y) sits at y * w + x.
        s.image.getRGB(p, 0, w, 0, 0, w, h);
        return p;
    }
}
