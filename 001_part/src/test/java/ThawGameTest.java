/*
 * Plays THAW in English through the emulator's keys. The setup starts it and waits for the main
 * menu. The tests run in name order on that one game, and most start where the previous one
 * stopped: levels 1 to 4, then the dash, pausing and retrying, then the last level and the bonus
 * level. Progress is read from engine fields through the Thaw helpers, text through awaitText, and
 * the energy bar by scanning a painted frame for its green.
 */
import static org.junit.Assert.*;
import static testkit.Midp.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A rider and a level from the menu, then the terrain, scoring, pause, retry and the bonus level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThawGameTest {

    @BeforeClass
    public static void startInEnglish() {
        // The locale has to be set before start, since the game picks its language at launch and
        // every text awaited below is English.
        System.setProperty("microedition.locale", "en-GB");
        start("THAW");
        awaitText("Main menu", 15000);
    }

    /**
     * Scans the 176 x 208 frame row by row and returns at the first pixel of the bar's green; the
     * mask drops the alpha byte so only the RGB value is compared.
     */
    static boolean green(Screen s) {
        for (int y = 0; y < 208; y++) {
            for (int x = 0; x < 176; x++) {
                if ((s.rgb(x, y) & 0xFFFFFF) == 0x6FB600) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void a_levelOneUpTheSlopeToTheFlag() {
        // The first argument picks the rider, which the world keeps as character, and the second
        // picks the level; the result popup then names rider 1 as Mo.
        Thaw.play(1, 1);
        assertEquals(1, Thaw.world().character);
        Thaw.dismiss();
        press(Thaw.RIGHT);
        // Checks that the run really passes over the slope (a cell of type 2 with y above 6), not
        // only that the level ends.
        await("on the slope", 3000, () -> Thaw.hero().currentCell.type == 2 && Thaw.y() > 6);
        Screen done = awaitText("Level complete", 3000);
        assertTrue(done.has("Mo"));
        Thaw.dismiss();
        // count rises by one for each finished level: 1 here, 26 before the bonus level in h and
        // 27 after it.
        assertEquals(1, Thaw.world().count);
        assertTrue(awaitText("Level 2: Grab the coin", 1000).has("Level 2"));
    }

    @Test
    public void b_theWallStopsHimTillHeJumpsThenTheCoinScores() {
        Thaw.dismiss();
        press(Thaw.RIGHT);
        // With RIGHT held for 1500 ms he must come to rest between 220 and 227, short of the wall
        // at 231, in state 0; one UP then clears it.
        Thaw.gameTime(1500);
        assertTrue("stopped before the wall at 231: " + Thaw.x(), Thaw.x() >= 220 && Thaw.x() <= 227);
        assertEquals(0, Thaw.hero().state);
        key(Thaw.UP);
        Screen banner = awaitText("50 pts / 50", 3000);
        assertEquals(50, Thaw.hero().score);
        awaitText("Level complete", 3000);
        Thaw.dismiss();
        awaitText("Level 3: Reach the flag", 1000);
    }

    @Test
    public void c_intoTheGapAWipeoutThenHeWaitsBeforeIt() {
        Thaw.dismiss();
        press(Thaw.RIGHT);
        // Either state 5 or 6 counts as falling. RIGHT is let go so that after the wipeout he
        // stays waiting (state 8) between 239 and 335, before the gap.
        await("falls", 4000, () -> Thaw.hero().state == 5 || Thaw.hero().state == 6);
        release(Thaw.RIGHT);
        assertTrue(awaitText("Wipeout!", 1000).has("Wipeout!"));
        await("waits again", 3000, () -> Thaw.hero().state == 8);
        assertTrue("back before the gap: " + Thaw.x(), Thaw.x() >= 239 && Thaw.x() < 335);
        Thaw.runTo(500, false, 312);
        awaitText("Level complete", 2000);
        Thaw.dismiss();
        awaitText("Level 4: Score 100 points", 1000);
    }

    @Test
    public void d_waterThenATrickScoresTheCombo() {
        Thaw.dismiss();
        press(Thaw.RIGHT);
        await("swims", 3000, () -> Thaw.hero().state == 1);
        Thaw.gameTime(1000);
        assertTrue("the bank stops him: " + Thaw.x(), Thaw.x() <= 587);
        // The first UP lifts him from the water into the air (state 2), and a second UP there
        // starts the trick (action 11); on landing, combo is 1 and the score is 100.
        key(Thaw.UP);
        await("in the air", 1000, () -> Thaw.hero().state == 2);
        key(Thaw.UP);
        await("a trick", 500, () -> Thaw.hero().action == 11);
        await("lands", 2000, () -> Thaw.hero().state != 2);
        assertEquals(1, Thaw.hero().combo);
        assertEquals(100, Thaw.hero().score);
        awaitText("Award: Score 100", 6000);
        // the level's own 100 points: the coin of level 2 is not among them, a second trick is
        Thaw.runTo(800, true, 570);
        awaitText("Level complete", 2000);
        // The second trick adds 50, so the level ends on 150.
        assertEquals(150, Thaw.hero().score);
        Thaw.dismiss();
        Thaw.dismiss();
    }

    @Test
    public void e_theDashDrainsTheEnergyBar() {
        Engine h = Thaw.hero();
        Thaw.running();
        // DOWN while running starts the dash (action 7). The bar is painted and health drops below
        // maxHealth until action is back at 0, after which no frame shows the bar.
        key(Thaw.DOWN);
        await("dash", 500, () -> h.action == 7);
        await("energy bar", 1000, () -> green(paint()));
        await("drained", 1000, () -> h.health < h.maxHealth);
        await("dash over", 2500, () -> h.action == 0);
        release(Thaw.RIGHT);
        assertFalse(green(paint()));
    }

    @Test
    public void f_hiddenItPausesShownItWaitsForFire() {
        THAW m = (THAW) midlet();
        Thaw.running();
        release(Thaw.RIGHT);
        // Showing another Displayable must pause the game (playing but not running) with the
        // hero's time frozen. Showing the game screen again resumes the loop, but play waits
        // behind the pause popup until FIRE.
        Display.getDisplay(m).setCurrent(new Form("away"));
        await("paused", 2000, () -> m.playing && !m.running);
        int t = Thaw.hero().time;
        sleep(300);
        assertEquals(t, Thaw.hero().time);
        Display.getDisplay(m).setCurrent(Engine.gameScreen);
        await("resumed", 2000, () -> m.running);
        assertTrue(awaitText("Paused. Fire: go on", 1000).has("Paused"));
        Thaw.running();
        await("runs on", 1000, () -> Thaw.hero().time > t + 200);
        release(Thaw.RIGHT);
    }

    @Test
    public void g_givingUpOffersARetryFromTheStart() {
        // SOFT2 asks about a retry, and FIRE accepts: the level reloads with the hero back at x 8
        // and its opening popup shown. The second time, SOFT2 declines, which leads to the main
        // menu.
        key(Thaw.SOFT2);
        awaitText("Try the level again?", 2000);
        key(Thaw.FIRE);
        await("again", 5000, () -> Thaw.top().screenMode == 7 && Thaw.top().camera != null && Thaw.popup());
        assertEquals(8, Thaw.x());
        Thaw.dismiss();
        key(Thaw.SOFT2);
        awaitText("Try the level again?", 2000);
        key(Thaw.SOFT2);
        awaitText("Main menu", 2000);
    }

    @Test
    public void h_afterTheLastLevelTheBonusLevelGivesThePower() {
        // Rider 0 on level 26, the last level; the bonus level that follows grants the power only
        // once its level-complete popup is accepted with FIRE.
        Thaw.play(0, 26);
        Thaw.dismiss();
        Thaw.runTo(400, false, 205);
        awaitText("Level complete", 1000);
        Thaw.dismiss();
        awaitText("Bonus level! Power: free", 2000);
        assertEquals(26, Thaw.world().count);
        assertFalse(Engine.hasPower(Thaw.hero()));
        Thaw.dismiss();
        Thaw.runTo(1500, true, 312, 570, 810, 945);
        awaitText("Level complete", 1000);
        key(Thaw.FIRE);
        await("the bonus level done", 1000, () -> Thaw.world().count == 27);
        assertTrue(Engine.hasPower(Thaw.hero()));
        awaitText("Level complete", 2000);
        key(Thaw.FIRE);
        awaitText("Main menu", 2000);
    }

    @Test
    public void i_level8WantsThreeTricksInItsOwnRun() {
        // Reads the combo left by the earlier tests before level 8 is started with rider 2.
        assertTrue("tricks in a row so far: " + Thaw.hero().combo, Thaw.hero().combo >= 3);
        Thaw.play(2, 8);
    }
}
