/*
 * Plays one hero through the opening scenes in name order, each test starting where the last
 * ended. a_ scrolls and takes the option to scene 1, b_ does a d20 check that leads to scene 2 or
 * 3 and back, c_ wins a fight and its loot through scene 4, and d_ trades. Screens are compared as
 * pixel snapshots, and awaitKeyWait presses FIRE to stop any d20 it meets.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The story: scrolling, options, a check, a fight with its loot, the trader. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroStoryTest extends Play {

    static GameCanvas c;

    @BeforeClass
    public static void hero() {
        begin();
        newHero("Hugo");
        c = canvas;
    }

    @Test
    public void a_scrollThenTakeTheOption() {
        int[] top = pixels();
        act(DOWN);
        awaitKeyWait("selectEntry", 2000);
        assertFalse("scrolled down", java.util.Arrays.equals(top, pixels()));
        act(UP);
        awaitKeyWait("selectEntry", 2000);
        assertArrayEquals("back at the top", top, pixels());
        act(FIRE);
        awaitKeyWait("selectEntry", 2000);
        assertEquals("the first FIRE scrolls to the option", 0, c.sceneId);
        act(FIRE);
        awaitKeyWait("selectEntry", 5000);
        assertEquals(1, c.sceneId);
    }

    @Test
    public void b_checkRollsTheD20() {
        act(FIRE);
        await("the d20 rolls until FIRE", 5000, Play::rolling);
        // 300 ms later the d20 still rolls, so without fast mode it keeps rolling until a key is
        // pressed.
        sleep(300);
        assertTrue(rolling());
        push(FIRE);
        awaitKeyWait("selectEntry", 8000);
        int result = c.lastResult;
        // Wisdom 10 minus a d20 of 1 to 20 gives 9 down to -10. A result of 0 or more leads to
        // scene 2, and below 0 to scene 3.
        assertTrue("wisdom 10 minus a d20: " + result, result >= -10 && result <= 9);
        assertEquals(result >= 0 ? 2 : 3, c.sceneId);
        act(FIRE);
        awaitKeyWait("selectEntry", 5000);
        assertEquals(1, c.sceneId);
    }

    @Test
    public void c_fightWonThenLoot() {
        act(FIRE);
        awaitKeyWait("runCombat", 8000);
        act(FIRE);
        awaitKeyWait("fightRound", 8000);
        act(FIRE);
        awaitKeyWait("runCombat", 30000);
        // cardRecords is still set, so the fight screen is still up after the bandit falls.
        assertNotNull("still fighting", c.cardRecords);
        assertFalse("the bandit is beaten", c.isAlive(1));
        act(FIRE);
        awaitKeyWait("runMenu", 5000);
        act(FIRE);
        // Item slot 2 changes to 1 once the sabre is taken.
        await("the bandit's sabre taken", 3000, () -> c.gameState[5][2] == 1);
        cmd("Back");
        awaitKeyWait("selectEntry", 5000);
        assertEquals(4, c.sceneId);
        act(FIRE);
        awaitKeyWait("selectEntry", 5000);
        assertEquals("the fight is gone from the crossroads", 1, c.sceneId);
    }

    @Test
    public void d_traderBuyAndSell() {
        act(FIRE);
        awaitKeyWait("runMenu", 5000);
        act(FIRE);
        assertEquals(6, c.readNumber(53));
        acts(DOWN, DOWN, DOWN, FIRE);
        // Buying takes money from 6 to 5, and item slot 3 then reads 4.
        await("a potion for 1", 3000, () -> c.readNumber(53) == 5 && c.gameState[5][3] == 4);
        cmd("Back");
        acts(DOWN, FIRE);
        act(FIRE);
        // Half of 5, rounded down, is 2, so money goes from 5 to 7, and the sword's slot and its
        // equip entry become -1.
        await("the sword sold for half its 5", 3000, () -> c.readNumber(53) == 7 && c.gameState[5][0] == -1);
        assertEquals("unequipped", -1, c.gameState[6][0]);
        cmd("Back");
        cmd("Back");
        awaitKeyWait("selectEntry", 5000);
        assertEquals(1, c.sceneId);
    }
}
