/*
 * Drives the game MIDlet end to end through simulated key presses and reads its private fields by
 * name, covering splash screens, menus, training, time trial, campaign levels, pause, options, the
 * artefacts viewer and saved progress. All tests share one MIDlet and canvas started once in
 * begin, and run in name order, each starting where the previous one stopped; every test but the
 * last ends back in state 6. The helpers build on each other: moveTo steers the menu selection,
 * pick confirms it with '5', go also waits for the next state, and hold keeps keys down until a
 * condition holds. The closing tests destroy the MIDlet and start it again to check what was kept.
 */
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
public class GameTest {

    /**
     * Directions and fire are sent as these negative key codes, while digit keys are passed as
     * their characters, such as '5' or '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Both are replaced in h after the restart, so helpers read them at call time and never keep
     * their own copy.
     */
    static MIDlet m;
    static GameCanvas game;

    @BeforeClass
    public static void begin() {
        m = start("TombRaiderMIDlet");
        game = (GameCanvas) current();
    }

    static int state() {
        // The field holds a byte; the cast unboxes it and it then widens to int for comparison
        // with the state numbers used here.
        return (byte) get(m, "state");
    }

    static int num(Object o, String field) {
        // Going through Number lets one helper read byte, short or int fields alike.
        return ((Number) get(o, field)).intValue();
    }

    static void awaitState(int s, long ms) {
        // The message is built once, before waiting, so a timeout reports the state seen at the
        // call, not the last one polled.
        await("state " + s + " (is " + state() + ")", ms, () -> state() == s);
    }

    /** Waits for the menu to settle and moves the selection to the entry with up and down. */
    static void moveTo(int entry) {
        // Each key is sent only from a settled menu: both slide animations done, the scroll at its
        // target and some entry selected.
        await("menu settles", 3000, () -> num(m, "slideIn") == 0 && num(m, "slideOut") == 0
                && num(m, "scrollPos") == num(m, "scrollTarget") && num(m, "selectedItem") != -1);
        // up and down snap to a near entry, else scroll by 12 pixels
        // (paint works the selection out anew, passing through -1)
        for (int i = 0; i < 16 && num(m, "selectedItem") != entry; i++) {
            // Both values are taken before the key so the wait can detect either kind of move: a
            // new selection, or a scroll that moved and came to rest.
            int was = num(m, "selectedItem"), pos = num(m, "scrollPos");
            key(was < entry ? DOWN : UP);
            await("menu moves from " + was, 2000, () -> num(m, "selectedItem") != was && num(m, "selectedItem") != -1
                    || num(m, "scrollPos") != pos && num(m, "scrollPos") == num(m, "scrollTarget"));
            // the selection is worked out anew where the scroll stopped, before the next key
            paint();
        }
        // The loop gives up after 16 keys, so an entry that cannot be reached fails here instead
        // of hanging.
        await("entry " + entry + " selected", 1000, () -> num(m, "selectedItem") == entry);
    }

    static void pick(int entry) {
        moveTo(entry);
        // '5' is the key these tests use to confirm a menu entry.
        key('5');
    }

    static void go(int entry, int next) {
        pick(entry);
        // go takes the entry and the state that picking it must lead to, waiting up to 3 seconds.
        awaitState(next, 3000);
    }

    /** Holds the keys until the condition holds. */
    static void hold(String what, BooleanSupplier until, int... keys) {
        for (int k : keys) {
            // All keys go down together, so a walk and a jump act at once.
            press(k);
        }
        try {
            await(what, 15000, until);
        } finally {
            for (int k : keys) {
                // The finally releases every key even when the await times out, so a failed step
                // leaves no key held for later tests on the same MIDlet.
                release(k);
            }
        }
    }

    static String label(int sprite) {
        // Reads the sprite's chars directly, without painting, giving the text the MIDlet has set
        // for it.
        return new String(((SpeechBubble[]) get(m, "sprites"))[sprite].chars);
    }

    static boolean owns(int item) {
        // Compares each inventory byte with the item number; no match gives false.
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
        // The hold ends only when px equals 170 exactly, which these tests treat as the exit wall.
        hold("at the door", () -> num(game, "px") == 170, keys);
        // The keys may be released in mid-air, so the door key waits until the hero stands on the
        // ground.
        await("landed", 2000, () -> (boolean) get(game, "onGround"));
        key('8');
    }

    static void mapStill() {
        // Only the slide-in and the scroll are checked, since the map steps read scrollPos rather
        // than a selected entry.
        await("map still", 3000, () -> num(m, "slideIn") == 0 && num(m, "scrollPos") == num(m, "scrollTarget"));
    }

    @Test
    public void a_splashesThenMenusMoveAndSelect() {
        awaitState(2, 5000);
        // After the first splash, each '1' moves on by one screen, through states 3 to 6 in order.
        for (int s = 3; s <= 6; s++) {
            key('1');
            awaitState(s, 2000);
        }
        // awaitText returns the frame that contains the text, so the other entries are checked on
        // that same frame.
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
        // FIRE on entry 4, Help, leads to state 14.
        key(FIRE);
        awaitState(14, 3000);
        // Entry 1 there leads to state 15, whose screen shows no percent sign; entry 2 returns to
        // state 6.
        go(1, 15);
        assertFalse(paint().has("%"));
        go(2, 6);
    }

    @Test
    public void b_trainingHidesTheTimerAndOpensTheTimeTrial() {
        // menuData[5] is 6 before the training and 5 once it is done, as the end of this test
        // checks.
        assertEquals(6, ((byte[]) get(m, "menuData"))[5]);
        go(0, 8);
        go(2, 7);
        // Entry 0, then 2, then 1 reach play in state 18 on level index 0.
        go(1, 18);
        assertEquals(0, game.levelIndex);
        assertTrue(game.timerHidden);
        await("played a while", 2000, () -> game.elapsedTicks > 3);
        // With the timer hidden no colon is drawn; the message prints the whole screen on failure.
        assertFalse(paint().all(), paint().all().contains(":"));
        // '2' is the jump key by the default labels checked in f.
        toDoor('2', '5');
        awaitState(8, 4000);
        // Finishing the training sets the 8 bit of saveFlags.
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
        // The pattern looks for a time like 0:12.3 anywhere on screen; (?s) lets the dots cross
        // line breaks.
        await("timer shown", 2000, () -> paint().all().matches("(?s).*\\d:\\d\\d\\.\\d.*"));
        toDoor('2', '5');
        // A first finish leads to state 23 and stores elapsedTicks as bestTime; the slower run
        // below leads to state 24 instead.
        awaitState(23, 4000);
        int best = num(m, "bestTime");
        assertEquals(game.elapsedTicks, best);
        // formatTime writes into game.timeText, so the text is copied out right after the call.
        game.formatTime(best);
        String time = new String(game.timeText);
        assertTrue(paint().has(time));
        // a slower run keeps the record
        go(2, 18);
        // Waiting until elapsedTicks passes the record makes this run slower before the door is
        // even reached.
        await("dawdles", 9000, () -> game.elapsedTicks > best);
        toDoor('2', '5');
        awaitState(24, 4000);
        assertEquals(best, num(m, "bestTime"));
        go(3, 11);
        // Back in state 11 the screen now shows the recorded time.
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
        // The map scrolls 256 per level: level 1 at 0, level 2 at 256, level 12 at 11 << 8.
        await("map on level 2", 2000, () -> num(m, "scrollPos") == 256);
        key(FIRE);
        // The sleep gives fire time to change the state before the check.
        sleep(300);
        assertEquals(9, state());
        key(LEFT);
        await("map on level 1", 2000, () -> num(m, "scrollPos") == 0);
        awaitText("The gate", 2000);
        key('5');
        awaitState(18, 2000);
        // Campaign levels count from 1 here; the training ran as index 0.
        assertEquals(1, game.levelIndex);
        assertEquals(100, game.energy);

        // level 1: an item, a medipack, then spikes to stand on until dead
        hold("on the spikes", () -> game.energy < 100, '6');
        // Item 2 is owned, its bit 4 is set in collectedFlags[0], a message box is open and one
        // medipack is counted.
        assertTrue(owns(2));
        assertEquals(4, game.collectedFlags[0] & 4);
        assertNotNull(game.messageBox);
        assertEquals(1, game.bonusCount);
        key('0');
        await("medipack used", 1000, () -> game.bonusCount == 0 && game.bonusActive > 0);
        // Dying on the spikes leads to state 28; entry 0 there restarts the level at 100 energy
        // with item 2 and the medipack gone.
        awaitState(28, 8000);
        go(0, 18);
        assertEquals(100, game.energy);
        assertFalse(owns(2));
        assertEquals(0, game.bonusCount);
        toDoor('5');
        awaitState(9, 4000);
        // Leaving level 1 records lastLevel 1 and keeps the item picked up on the way.
        assertEquals(1, (byte) get(m, "lastLevel"));
        assertTrue(owns(2));
        int left = game.energy;
        // The energy lost on the spikes is carried into level 2, as checked on entry.
        assertTrue(left > 0 && left < 100);

        // level 2 asks for its item, which lies behind the start
        await("map on level 2", 3000, () -> num(m, "scrollPos") == 256 && num(m, "slideIn") == 0);
        key('5');
        awaitState(18, 2000);
        assertEquals(left, game.energy);
        assertTrue(owns(2));
        // Without item 3 the door leads to state 26; entry 1 there resumes play.
        assertEquals(3, game.requiredItem);
        toDoor('5');
        awaitState(26, 4000);
        go(1, 18);
        // '4', the left key by the default labels, walks back behind the start until item 3 is
        // owned.
        hold("item behind", () -> owns(3), '4', '5');
        toDoor('5');
        awaitState(9, 4000);
        assertEquals(2, (byte) get(m, "lastLevel"));

        // as if levels 3 to 11 were done: the map opens on level 12, whose end ends the game
        TombRaiderMIDlet t = (TombRaiderMIDlet) m;
        // Level 12 starts from index 10 of these arrays: that inventory slot begins at byte 320
        // (10 × 32), and its energy of 80 is checked on entry.
        System.arraycopy(game.inventory, 0, t.levelInventory, 320, 32);
        t.levelEnergy[10] = 80;
        t.lastLevel = 11;
        mapStill();
        // '#' leaves the map for state 8; entering again opens it on level 12.
        key('#');
        awaitState(8, 2000);
        go(0, 9);
        key('1');
        mapStill();
        assertEquals(11 << 8, num(m, "scrollPos"));
        key('5');
        awaitState(18, 2000);
        assertEquals(80, game.energy);
        hold("bitten", () -> game.energy < 80, '6', '5');
        assertEquals(12, game.levelIndex);
        toDoor('2', '5');
        // The end of level 12 leads to state 27 with lastLevel 12.
        awaitState(27, 4000);
        assertEquals(12, (byte) get(m, "lastLevel"));
        awaitText("Well done!", 2000);
        go(1, 6);
    }

    @Test
    public void e_pauseResumesAndTheReplayMapKeepsProgress() {
        go(0, 8);
        // Entry 1 opens the replay map in state 10, and a level started from it sets replaying.
        go(1, 10);
        key('1');
        mapStill();
        key('5');
        awaitState(18, 2000);
        assertTrue(game.replaying);
        // Running past px 60 gives a position to compare after the pause.
        hold("ran", () -> num(game, "px") > 60, '6', '5');
        key('#');
        // '#' pauses into state 19; resuming must leave px where it was.
        awaitState(19, 2000);
        int px = num(game, "px");
        Screen pause = awaitText("Resume", 2000);
        assertTrue(pause.all(), pause.has("Quit level"));
        go(0, 18);
        assertEquals(px, num(game, "px"));
        toDoor('2', '5');
        awaitState(10, 4000);
        // Finishing a replayed level returns to state 10 and leaves lastLevel at 12.
        assertEquals(12, (byte) get(m, "lastLevel"));
        mapStill();
        key('#');
        awaitState(8, 2000);
        go(3, 6);
    }

    @Test
    public void f_soundAndKeysAreSetAndSaved() {
        // Options are state 12; entry 1 turns the sound off, which sets the 1 bit of saveFlags.
        go(2, 12);
        assertTrue(awaitText("Sound: on", 2000).has("Keys"));
        pick(1);
        awaitText("Sound: off", 3000);
        assertEquals(1, (byte) get(m, "saveFlags") & 1);

        go(2, 13);
        awaitText("Jump: 2", 2000);
        // A picked slot shows '_' until a key is typed; the typed key goes into keyBindings.
        pick(0);
        awaitText("Jump: _", 2000);
        key('3');
        awaitText("Jump: 3", 2000);
        // the key of another slot swaps with this one
        pick(1);
        awaitText("Left: _", 2000);
        // Left had 4 and Right 6; typing 6 for Left gives Left 6 and Right 4, so the first three
        // bindings read 3, 6, 4.
        key('6');
        Screen swapped = awaitText("Left: 6", 2000);
        assertTrue(swapped.all(), swapped.has("Right: 4"));
        assertArrayEquals(new byte[] {3, 6, 4, 5, 8, 0, 10}, (byte[]) get(m, "keyBindings"));
        // Entry 8 restores the defaults and sets recordDirty, which entry 9 clears on the way back
        // to state 12.
        pick(8);
        await("labels back to the defaults", 3000, () -> label(2).equals("Jump: 2") && label(3).equals("Left: 4")
                && label(4).equals("Right: 6"));
        assertTrue((boolean) get(m, "recordDirty"));
        go(9, 12);
        assertFalse((boolean) get(m, "recordDirty"));
        go(3, 6);
    }

    @Test
    public void g_artefactsViewerShowsTheOwnedItems() {
        // Entry 3 leads to state 21, then '1' to the viewer in state 22.
        go(3, 21);
        awaitText("The artefacts you have", 2000);
        key('1');
        awaitState(22, 2000);
        // The first six bytes hold five owned items, 0, 1, 2, 3 and 13, then -1.
        assertEquals(java.util.Arrays.toString(new int[] {0, 1, 2, 3, 13, -1}),
                java.util.Arrays.toString(java.util.Arrays.copyOf(toInts(game.inventory), 6)));
        awaitView("You found the compass.");
        // LEFT on the first slot does not wrap, so RIGHT lands on slot 1 and the second item.
        key(LEFT);
        key(RIGHT);
        awaitView("You found the old map.");
        for (int slot = 2; slot <= 4; slot++) {
            // A final copy of the loop variable, which the lambda cannot capture.
            int next = slot;
            key(RIGHT);
            await("slot " + slot, 2000, () -> num(game, "selectedSlot") == next);
        }
        awaitView("You found the star disc.");
        // the last owned item ends the row
        key(RIGHT);
        sleep(300);
        assertEquals(4, game.selectedSlot);
        key(FIRE);
        awaitState(6, 2000);
    }

    static void awaitView(String text) {
        await(text, 2000, () -> {
            paint();
            // Each poll paints first, so itemView shows the current slot before its chars are
            // compared.
            return new String(game.itemView.chars).equals(text);
        });
    }

    static int[] toInts(byte[] b) {
        // Widened so Arrays.toString lists numbers and -1 keeps its sign.
        int[] r = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[i];
        }
        return r;
    }

    @Test
    public void h_exitThenProgressIsKeptAcrossARestart() {
        int best = num(m, "bestTime");
        // The copy matters because game is replaced after the restart.
        byte[] flags = ((byte[]) get(game, "collectedFlags")).clone();
        // Entry 5 is Exit, the right column of the last row.
        moveTo(5);
        key('5');
        awaitText("Thanks for playing.", 3000);
        key('1');
        // The restart below begins only once the old MIDlet is destroyed.
        await("destroyed", 3000, () -> destroyed(m));

        m = start("TombRaiderMIDlet");
        game = (GameCanvas) current();
        awaitState(2, 5000);
        assertEquals(12, (byte) get(m, "lastLevel"));
        // 9 is the training bit 8 plus the sound bit 1; the key bindings are the defaults restored
        // in f.
        assertEquals(9, (byte) get(m, "saveFlags"));
        assertEquals(best, num(m, "bestTime"));
        assertArrayEquals(flags, game.collectedFlags);
        assertArrayEquals(new byte[] {2, 4, 6, 5, 8, 0, 10}, (byte[]) get(m, "keyBindings"));
        for (int s = 3; s <= 6; s++) {
            // The splashes are skipped again so the next test starts in state 6.
            key('1');
            awaitState(s, 2000);
        }
    }

    @Test
    public void i_anEarlierLevelAsksBeforeCuttingProgress() {
        go(0, 8);
        go(0, 9);
        key('1');
        mapStill();
        assertEquals(11 << 8, num(m, "scrollPos"));
        key('5');
        // Picking level 12 with lastLevel 12 leads to state 25; entry 1 there returns to the map.
        awaitState(25, 2000);
        go(1, 9);
        key('1');
        mapStill();
        key('5');
        awaitState(25, 2000);
        pick(2);
        awaitState(18, 3000);
        // Entry 2 starts play and lowers lastLevel from 12 to 11.
        assertEquals(11, (byte) get(m, "lastLevel"));
        // the sound was switched off before the restart
        assertNull(get(m, "music"));
    }
}
