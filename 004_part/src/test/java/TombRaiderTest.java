import static org.junit.Assert.*;
import static testkit.Midp.*;

import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game from its start, one job a step, driven through the keys; the last steps restart it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TombRaiderTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static MIDlet m;
    static GameCanvas game;

    @BeforeClass
    public static void begin() {
        m = start("TombRaiderMIDlet");
        game = (GameCanvas) current();
    }

    static int state() {
        return (byte) get(m, "state");
    }

    static int num(Object o, String field) {
        return ((Number) get(o, field)).intValue();
    }

    static void awaitState(int s, long ms) {
        await("state " + s + " (is " + state() + ")", ms, () -> state() == s);
    }

    /** Waits for the menu to settle and moves the selection to the entry with up and down. */
    static void moveTo(int entry) {
        await("menu settles", 3000, () -> num(m, "slideIn") == 0 && num(m, "slideOut") == 0
                && num(m, "scrollPos") == num(m, "scrollTarget") && num(m, "selectedItem") != -1);
        // up and down snap to a near entry, else scroll by 12 pixels
        for (int i = 0; i < 16 && num(m, "selectedItem") != entry; i++) {
            int was = num(m, "selectedItem"), pos = num(m, "scrollPos");
            key(was < entry ? DOWN : UP);
            await("menu moves from " + was, 2000, () -> num(m, "selectedItem") != was
                    || num(m, "scrollPos") != pos && num(m, "scrollPos") == num(m, "scrollTarget"));
        }
        assertEquals(entry, num(m, "selectedItem"));
    }

    static void pick(int entry) {
        moveTo(entry);
        key('5');
    }

    static void go(int entry, int next) {
        pick(entry);
        awaitState(next, 3000);
    }

    /** Holds the keys until the condition holds. */
    static void hold(String what, BooleanSupplier until, int... keys) {
        for (int k : keys) {
            press(k);
        }
        try {
            await(what, 15000, until);
        } finally {
            for (int k : keys) {
                release(k);
            }
        }
    }

    static boolean owns(int item) {
        for (byte b : game.inventory) {
            if (b == item) {
                return true;
            }
        }
        return false;
    }

    /** Walks to the exit wall of the level and uses the door. */
    static void toDoor(int... more) {
        int[] keys = new int[more.length + 1];
        keys[0] = '6';
        System.arraycopy(more, 0, keys, 1, more.length);
        hold("at the door", () -> num(game, "px") == 170, keys);
        await("landed", 2000, () -> (boolean) get(game, "onGround"));
        key('8');
    }

    static void mapStill() {
        await("map still", 3000, () -> num(m, "slideIn") == 0 && num(m, "scrollPos") == num(m, "scrollTarget"));
    }

    @Test
    public void a_splashesThenMenusMoveAndSelect() {
        awaitState(2, 5000);
        for (int s = 3; s <= 6; s++) {
            key('1');
            awaitState(s, 2000);
        }
        Screen menu = awaitText("Play", 3000);
        assertTrue(menu.all(), menu.has("Time trial") && menu.has("Options"));
        // the time trial stays greyed before the training: down skips it
        moveTo(2);
        key(UP);
        await("back on Play", 2000, () -> num(m, "selectedItem") == 0);
        // the last row holds two columns: right picks Exit, left Help
        moveTo(5);
        key(LEFT);
        await("left column", 2000, () -> num(m, "selectedItem") == 4);
        key(RIGHT);
        await("right column", 2000, () -> num(m, "selectedItem") == 5);
        key(LEFT);
        await("left column", 2000, () -> num(m, "selectedItem") == 4);
        key(FIRE);
        awaitState(14, 3000);
        go(1, 15);
        assertFalse(paint().has("%"));
        go(2, 6);
    }

    @Test
    public void b_trainingHidesTheTimerAndOpensTheTimeTrial() {
        assertEquals(6, ((byte[]) get(m, "menuData"))[5]);
        go(0, 8);
        go(2, 7);
        go(1, 18);
        assertEquals(0, game.levelIndex);
        assertTrue(game.timerHidden);
        await("played a while", 2000, () -> game.elapsedTicks > 3);
        assertFalse(paint().all(), paint().all().contains(":"));
        toDoor('2', '5');
        awaitState(8, 4000);
        assertEquals(8, (byte) get(m, "saveFlags") & 8);
        go(3, 6);
        assertEquals(5, ((byte[]) get(m, "menuData"))[5]);
    }

    @Test
    public void c_timeTrialKeepsTheBestTime() {
        go(1, 11);
        assertTrue(paint().has("No best time yet."));
        go(2, 18);
        assertFalse(game.timerHidden);
        await("timer shown", 2000, () -> paint().all().matches("(?s).*\\d:\\d\\d\\.\\d.*"));
        toDoor('2', '5');
        awaitState(23, 4000);
        int best = num(m, "bestScore");
        assertEquals(game.elapsedTicks, best);
        game.formatTime(best);
        String time = new String(game.timeText);
        assertTrue(paint().has(time));
        // a slower run keeps the record
        go(2, 18);
        await("dawdles", 9000, () -> game.elapsedTicks > best);
        toDoor('2', '5');
        awaitState(24, 4000);
        assertEquals(best, num(m, "bestScore"));
        go(3, 6);
        go(1, 11);
        assertTrue(paint().has(time));
        go(3, 6);
    }

    @Test
    public void d_campaignLevelsToTheEnd() {
        go(0, 8);
        go(0, 9);
        // only the first level is open: the map moves on, but fire there does nothing
        mapStill();
        key(RIGHT);
        await("map on level 2", 2000, () -> num(m, "scrollPos") == 256);
        key(FIRE);
        sleep(300);
        assertEquals(9, state());
        key(LEFT);
        await("map on level 1", 2000, () -> num(m, "scrollPos") == 0);
        key('5');
        awaitState(18, 2000);
        assertEquals(1, game.levelIndex);
        assertEquals(100, game.energy);

        // level 1: an item, a medipack, then spikes to stand on until dead
        hold("on the spikes", () -> game.energy < 100, '6');
        assertTrue(owns(2));
        assertEquals(4, game.collectedFlags[0] & 4);
        assertNotNull(game.messageBox);
        assertEquals(1, game.bonusCount);
        key('0');
        await("medipack used", 1000, () -> game.bonusCount == 0 && game.bonusActive > 0);
        awaitState(28, 8000);
        go(0, 18);
        assertEquals(100, game.energy);
        assertFalse(owns(2));
        assertEquals(0, game.bonusCount);
        toDoor('5');
        awaitState(9, 4000);
        assertEquals(1, (byte) get(m, "lastLevel"));
        assertTrue(owns(2));
        int left = game.energy;
        assertTrue(left > 0 && left < 100);

        // level 2 asks for its item, which lies behind the start
        await("map on level 2", 3000, () -> num(m, "scrollPos") == 256 && num(m, "slideIn") == 0);
        key('5');
        awaitState(18, 2000);
        assertEquals(left, game.energy);
        assertTrue(owns(2));
        assertEquals(3, game.startLevel);
        toDoor('5');
        awaitState(26, 4000);
        go(1, 18);
        hold("item behind", () -> owns(3), '4');
        toDoor('5');
        awaitState(9, 4000);
        assertEquals(2, (byte) get(m, "lastLevel"));

        // level 3: the monster bites
        await("map on level 3", 3000, () -> num(m, "scrollPos") == 512 && num(m, "slideIn") == 0);
        key('5');
        awaitState(18, 2000);
        int before = game.energy;
        hold("bitten", () -> game.energy < before, '6');
        toDoor('2', '5');
        awaitState(9, 4000);

        assertEquals(3, (byte) get(m, "lastLevel"));

        // as if levels 4 to 11 were done: the map opens on level 12, whose end ends the game
        TombRaiderMIDlet t = (TombRaiderMIDlet) m;
        System.arraycopy(game.inventory, 0, t.levelRecords, 320, 32);
        t.bestTimes[10] = 80;
        t.lastLevel = 11;
        mapStill();
        key('#');
        awaitState(8, 2000);
        go(0, 9);
        key('1');
        mapStill();
        assertEquals(11 << 8, num(m, "scrollPos"));
        key('5');
        awaitState(18, 2000);
        assertEquals(80, game.energy);
        assertEquals(12, game.levelIndex);
        toDoor('5');
        awaitState(27, 4000);
        assertEquals(12, (byte) get(m, "lastLevel"));
        awaitText("Well done!", 2000);
        go(1, 6);
    }
}
